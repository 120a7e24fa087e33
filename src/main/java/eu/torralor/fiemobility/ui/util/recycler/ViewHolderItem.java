/*
 * Holds the single text view of a plain list item so binding code can set its text.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderItem extends RecyclerView.ViewHolder {
    private TextView itemText;

    public ViewHolderItem(View view) {
        super(view);
        // itemView is the view just passed to super, so it equals the parameter.
        this.itemText = itemView.findViewById(R.id.itemText);
    }

    public TextView getItemText() {
        return itemText;
    }
}
