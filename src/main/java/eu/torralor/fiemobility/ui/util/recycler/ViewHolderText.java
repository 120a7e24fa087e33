/*
 * Holds the single text view of a text row, found once by the text item id so each bind only sets
 * its content.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderText extends RecyclerView.ViewHolder{
    private TextView itemText;

    public ViewHolderText(View itemView) {
        super(itemView);
        itemText = itemView.findViewById(R.id.textItem);
    }

    public TextView getItemText() {
        return itemText;
    }
}
