/*
 * Caches the two text labels and the logo image of a car detail row, so an adapter can fill them
 * through the getters without searching the layout again on each bind. Each lookup returns null if
 * the inflated layout lacks that id.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

/**
 * View holder containing car details.
 */
public class ViewHolderCarProfile extends RecyclerView.ViewHolder {

    //Text labels
    private TextView carProfileTopLabel;
    private TextView carProfileSubLabel;

    //Logo view
    private ImageView logo;

    /**
     * Default constructor.
     * @param view View this view holder was created from.
     */
    public ViewHolderCarProfile(View view) {
        super(view);
        carProfileTopLabel = (TextView)view.findViewById(R.id.carProfileTopLabel);
        carProfileSubLabel = (TextView)view.findViewById(R.id.carProfileSubLabel);

        logo = (ImageView) view.findViewById(R.id.carDetailImageView);
    }

    /**
     * The same view instance is returned on every bind, so text set on a recycled holder stays
     * until it is overwritten.
     */
    public TextView getTopLabelView() {
        return carProfileTopLabel;
    }

    public TextView getSubLabelView() {
        return carProfileSubLabel;
    }

    public ImageView getLogoView() {
        return logo;
    }

}
