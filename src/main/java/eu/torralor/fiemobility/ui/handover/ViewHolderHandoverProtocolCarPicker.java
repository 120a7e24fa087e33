/*
 * Holds the views of one car row in a RecyclerView list. The make image, registration-number label
 * and model label are looked up once in the constructor. An adapter can then fill them on each
 * bind through the getters, without repeating the findViewById lookups.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderHandoverProtocolCarPicker extends RecyclerView.ViewHolder {

    private ImageView makeImageView;
    private TextView regNoTextView;
    private TextView modelTextView;
    /**
     * The whole row view, kept so callers can reach the row as a whole, and its context, through
     * getView.
     */
    private View view;

    public ViewHolderHandoverProtocolCarPicker(@NonNull View itemView) {
        super(itemView);

        makeImageView = itemView.findViewById(R.id.handoverProtocolCarPickerMakeImage);
        regNoTextView = itemView.findViewById(R.id.handoverProtocolCarPickerRegNoLabel);
        modelTextView = itemView.findViewById(R.id.handoverProtocolCarPickerModelLabel);

        view = itemView;
    }

    public View getView() {
        return this.view;
    }

    public ImageView getMakeImageView() {
        return makeImageView;
    }

    public TextView getRegNoTextView() {
        return regNoTextView;
    }

    public TextView getModelTextView() {
        return modelTextView;
    }
}
