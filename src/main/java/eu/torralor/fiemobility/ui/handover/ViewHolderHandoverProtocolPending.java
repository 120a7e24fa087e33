/*
 * Holds the two labels of one pending row, its type and its timestamp, looked up once when the
 * holder is created. timestampTextView is bound to the view with the date-label ID. The holder
 * only exposes the labels, and formatting the values is up to the binding code.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderHandoverProtocolPending extends RecyclerView.ViewHolder {

    private TextView typeTextView;
    private TextView timestampTextView;
    private View view;

    public ViewHolderHandoverProtocolPending(@NonNull View itemView) {
        super(itemView);

        typeTextView = itemView.findViewById(R.id.handoverProtocolPendingTypeLabel);
        timestampTextView = itemView.findViewById(R.id.handoverProtocolPendingDateLabel);

        view = itemView;
    }

    public TextView getTypeTextView() {
        return typeTextView;
    }

    public TextView getTimestampTextView() {
        return timestampTextView;
    }

    public View getView() {
        return this.view;
    }
}
