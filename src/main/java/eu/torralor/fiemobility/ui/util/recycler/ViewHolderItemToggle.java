/*
 * Holds a row with text on the left and an image on the right, plus the root view, so binding code
 * can react to taps on the whole row.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderItemToggle extends RecyclerView.ViewHolder {
    private View view;
    private TextView leftText;
    private ImageView rightImage;

    public ViewHolderItemToggle(View view) {
        super(view);
        // itemView and view are the same object here, since super stores the parameter as
        // itemView.
        this.leftText = itemView.findViewById(R.id.leftTextToggle);
        this.rightImage = itemView.findViewById(R.id.rightToggle);
        this.view = view;
    }

    public TextView getLeftText() {
        return leftText;
    }

    public ImageView getRightImage() {
        return rightImage;
    }
    
    public View getView() {
        return view;
    }
}
