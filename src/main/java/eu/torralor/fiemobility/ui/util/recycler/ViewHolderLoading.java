package eu.torralor.fiemobility.ui.util.recycler;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/*
    ViewHolder class that handles the method to make it possible to change the background-color
    of the load-more-button in between the load animation and the pure content.
*/
public class ViewHolderLoading extends RecyclerView.ViewHolder {
    public View v;

    public ViewHolderLoading(View itemView) {
        super(itemView);
        v = itemView;
    }

    public void refreshBackgroundColor(String colorStr) {

        // refreshes the background color of the itemView
        // must be a string that can be parsed using Color.parseColor()
        // if it's "transparent", the background color will be set to transparent

        if (colorStr != null) {
            // Only the exact lowercase "transparent" maps to Color.TRANSPARENT. Any other string
            // goes to parseColor, which throws IllegalArgumentException on text it cannot parse.
            // Null leaves the background unchanged.
            if (colorStr.equals("transparent")) {
                v.setBackgroundColor(Color.TRANSPARENT);
            } else {
                v.setBackgroundColor(Color.parseColor(colorStr));
            }
        }
    }
}
