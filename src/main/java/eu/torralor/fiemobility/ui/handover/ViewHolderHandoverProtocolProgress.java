/*
 * Holds the views of one progress row: a status label, a name label and a progress bar, each found
 * once in the constructor. labelTextView is bound to the view with the name-label ID. Nothing here
 * changes the bar or the labels; the binding code sets them through the getters.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderHandoverProtocolProgress extends RecyclerView.ViewHolder {

    private TextView statusTextView;
    private TextView labelTextView;
    private ProgressBar progressBar;
    private View view;

    public ViewHolderHandoverProtocolProgress(@NonNull View itemView) {
        super(itemView);

        statusTextView = itemView.findViewById(R.id.handoverProtocolProgressStatusLabel);
        labelTextView = itemView.findViewById(R.id.handoverProtocolProgressNameLabel);
        progressBar = itemView.findViewById(R.id.handoverProtocolProgressBar);

        view = itemView;
    }

    public TextView getStatusTextView() {
        return statusTextView;
    }

    public TextView getLabelTextView() {
        return labelTextView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public View getView() {
        return this.view;
    }
}
