/*
 * Holds the views of one plain list row: a label and the linear layout behind it. Both are found
 * once at construction, so the binding code can set the text and the background through the
 * getters. No listeners are set here; any tap handling is wired by the code that uses the holder.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderHandoverProtocolListItem extends RecyclerView.ViewHolder {

    private TextView labelTextView;
    private LinearLayout backgroundView;
    private View view;

    public ViewHolderHandoverProtocolListItem(@NonNull View itemView) {
        super(itemView);

        labelTextView = itemView.findViewById(R.id.handoverProtocolListItemLabel);
        backgroundView = itemView.findViewById(R.id.handoverProtocolListItemBackgroundView);

        view = itemView;
    }

    public LinearLayout getBackgroundView() {
        return backgroundView;
    }

    public TextView getLabelTextView() {
        return labelTextView;
    }

    public View getView() {
        return view;
    }
}
