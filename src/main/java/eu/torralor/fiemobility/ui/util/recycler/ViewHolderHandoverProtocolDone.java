/*
 * Caches the widgets of one completed handover row: a make image and text views for the
 * registration number, type, timestamp and two users. The constructor looks each one up once from
 * the item view and keeps the root view. The getters return those same instances, so binding code
 * can fill them and attach listeners to the whole row.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderHandoverProtocolDone extends RecyclerView.ViewHolder {

    private TextView regNoTextView;
    private TextView typeTextView;
    private TextView timestampTextView;
    private TextView user1TextView;
    private TextView user2TextView;
    private ImageView makeImageView;

    private View view;

    /**
     * All six ids must exist in the passed layout; a missing one leaves its getter returning null.
     */
    public ViewHolderHandoverProtocolDone(View itemView) {
        super(itemView);

        makeImageView = itemView.findViewById(R.id.handoverProtocolDoneMakeImage);
        regNoTextView = itemView.findViewById(R.id.handoverProtocolDoneRegNoLabel);
        typeTextView = itemView.findViewById(R.id.handoverProtocolDoneTypeLabel);
        timestampTextView = itemView.findViewById(R.id.handoverProtocolDoneTimestampLabel);
        user1TextView = itemView.findViewById(R.id.handoverProtocolDoneUser1Label);
        user2TextView = itemView.findViewById(R.id.handoverProtocolDoneUser2Label);
        this.view = itemView;
    }

    public TextView getRegNoTextView() {
        return regNoTextView;
    }

    public TextView getTypeTextView() {
        return typeTextView;
    }

    public TextView getTimestampTextView() {
        return timestampTextView;
    }

    public TextView getUser1TextView() { return user1TextView; }

    public TextView getUser2TextView() { return user2TextView; }

    public ImageView getMakeImageView() {
        return makeImageView;
    }

    public View getView() {
        return view;
    }
}
