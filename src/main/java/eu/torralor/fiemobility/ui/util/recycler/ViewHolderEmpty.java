/*
 * Holds the one text view of the row laid out with the empty-item text id, resolved once so
 * binding code can set its message without another lookup.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderEmpty extends RecyclerView.ViewHolder {
    private TextView itemText;

    public ViewHolderEmpty(View itemView) {
        super(itemView);
        this.itemText = itemView.findViewById(R.id.emptyItemText);
    }

    public TextView getItemText() {
        return itemText;
    }
}
