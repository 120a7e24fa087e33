/*
 * Binds one service row of the home list to a PortalContentItemAttachment and shows that
 * attachment's picture. setContentItem stores the item and starts loadImage. loadImage first puts
 * up a faded default icon, then requests the CONTENT_ATTACHMENT document by the item's id and
 * decodes the returned Base64 content into the logo. Because rows are recycled, the callback
 * compares the item it was started for with the current one and drops results that arrive after a
 * rebind.
 */
package eu.torralor.fiemobility.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.PortalContentItemAttachment;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.DocumentModel;
import eu.torralor.fiemobility.retrofit.GenericCallback;

public class ViewHolderService extends RecyclerView.ViewHolder {
    private ImageView logo;
    private TextView title, sub;

    private PortalContentItemAttachment item;
    private Context ctx;

    public ViewHolderService(View itemView, Context ctx) {
        super(itemView);

        logo = itemView.findViewById(R.id.serviceItemLogo);
        title = itemView.findViewById(R.id.serviceItemTitle);
        sub = itemView.findViewById(R.id.serviceItemText);

        this.ctx = ctx;
    }

    public ImageView getLogo(){
        return this.logo;
    }
    public TextView getTitleView(){
        return this.title;
    }
    public TextView getSubTitleView(){
        return this.sub;
    }

    public void setContentItem(PortalContentItemAttachment item) {
        this.item = item;

        loadImage();
    }

    private void loadImage() {
        // Resetting first keeps a recycled row from showing the previous item's picture while the
        // new one loads, and it is what stays visible if the load fails.
        setDefaultImage();

        if (item != null) {
            // Captured by reference so the callback can tell whether this holder still holds the
            // same object; a different but equal item counts as a rebind.
            final PortalContentItemAttachment loading = item;
            DataManager.getInstance().loadDocument("CONTENT_ATTACHMENT", item.id.toString(), ctx, new GenericCallback() {
                @Override
                public void onSuccess(Object data) {
                    // The row was bound to another item meanwhile: that item's image stays.
                    if (loading != item) {
                        return;
                    }
                    if (data != null && data instanceof DocumentModel) {
                        String base64 = ((DocumentModel) data).getContent();
                        // A null or empty content string falls back to the default icon instead of
                        // being decoded.
                        if (base64 != null && !"".equals(base64)) {
                            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                            logo.setImageBitmap(decodedByte);
                            logo.setImageAlpha(255);
                        }
                        else {
                            setDefaultImage();
                        }
                    }
                    else {
                        setDefaultImage();
                    }
                }

                // Errors change nothing: the default icon set before the request stays.
                @Override
                public void onError(Object data) {

                }
            });
        }
    }

    private void setDefaultImage() {
        logo.setImageResource(R.drawable.ic_info_outline_black_48dp);
        logo.setImageAlpha(25);
    }
}
