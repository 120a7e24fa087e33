/*
 * Holds a separator row's inner separator view and its root view, so binding code can restyle the
 * line separately from the row.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderSeparator extends RecyclerView.ViewHolder {

    private View separatorView;
    private View view;

    public ViewHolderSeparator(View view) {
        super(view);

        // Looked up through itemView, which super set to the same view.
        this.separatorView = itemView.findViewById(R.id.sepView);
        this.view = view;
    }

    public View getSeparatorView() {
        return separatorView;
    }

    public View getView() {
        return view;
    }
}
