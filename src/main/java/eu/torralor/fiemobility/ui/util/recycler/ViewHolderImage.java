/*
 * Holds the one image view of an image row.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderImage extends RecyclerView.ViewHolder {

    private ImageView imageCellView;

    public ViewHolderImage(View view) {
        super(view);

        // Reads from itemView, which super has just set to the passed view, so both refer to the
        // same layout.
        this.imageCellView = itemView.findViewById(R.id.imageCellView);
    }

    public ImageView getImageView() {
        return imageCellView;
    }
}
