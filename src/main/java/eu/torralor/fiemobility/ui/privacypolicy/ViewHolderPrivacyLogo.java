/*
 * Looks up the logo row's image and title views once, when the holder is created, and exposes them
 * for binding. Binding a recycled holder therefore only reads these fields. The holder has no
 * click handling.
 */
package eu.torralor.fiemobility.ui.privacypolicy;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderPrivacyLogo extends RecyclerView.ViewHolder {

    private ImageView imageCellView;
    private TextView titleTextView;

    public ViewHolderPrivacyLogo(View v) {
        super(v);
        this.imageCellView = (ImageView) v.findViewById(R.id.privacyCellLogoImageView);
        this.titleTextView = (TextView) v.findViewById(R.id.privacyCellLogoTitleTextView);
    }

    public ImageView getImageView() {
        return imageCellView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }
}
