/*
 * Binds the profile row of the home list: the constructor looks up the name, country, company and
 * picture views, and the getters hand them out for filling. loadProfileImage picks the picture. A
 * Base64 photo already held in AppData is decoded and shown at once. Otherwise the photo is
 * fetched by URL and the result goes to adapter.main rather than to this row's view, so the public
 * adapter field must be set before loadProfileImage runs.
 */
package eu.torralor.fiemobility.ui.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.util.AppUtil;

public class ViewHolderProfile extends RecyclerView.ViewHolder {
    private TextView name;
    private TextView country;
    private TextView company;
    private ImageView logo;

    public HomeRecyclerViewAdapter adapter;

    public ViewHolderProfile(View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.tvUserName);
        country = itemView.findViewById(R.id.tvUserLand);
        company = itemView.findViewById(R.id.tvUserFirma);
        logo = itemView.findViewById(R.id.ivUserBild);
    }

    public TextView getNameTextView(){
        return this.name;
    }
    public TextView getCountryTextView(){ return this.country; }
    public TextView getCompanyTextView(){ return this.company; }
    public ImageView getLogoView(){
        return this.logo;
    }

    public void loadProfileImage() {
        // With no active module the method returns without touching the view, so the row keeps
        // whatever image it last showed.
        if (AppData.getInstance() == null || AppData.getInstance().currentModule == null) return;

        // hasProfilePhoto is a Boolean with three states: null leaves the view unchanged, and true
        // or false pick the branches below.
        if (AppData.getInstance().currentUser.hasProfilePhoto == null) return;
        if (AppData.getInstance().currentUser.hasProfilePhoto) {
            if (AppData.getInstance().profilePhoto != null) {
                byte[] decodedString = Base64.decode(AppData.getInstance().profilePhoto, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                logo.setImageBitmap(decodedByte);
                logo.setImageAlpha(255);
                logo.setAlpha(255);
            }
            else {
                String url = AppUtil.generateProfilPhotoURL();
                DataManager.getInstance().loadImageFromURL(url, new GenericCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // A result that is not a Bitmap is dropped without notice; only onError
                        // reports null to the activity.
                        if (data != null) {
                            if (data instanceof Bitmap)
                                adapter.main.setProfileImage((Bitmap)data);
                        }
                    }

                    @Override
                    public void onError(Object data) {
                        adapter.main.setProfileImage(null);
                    }
                });
            }
        }
        else {
            logo.setImageResource(R.drawable.user_circle_icon);
            // Alpha 25 of 255 draws the placeholder at about a tenth of full opacity.
            logo.setImageAlpha(25);
        }
    }
}
