/*
 * Holds the views of the driver row and wires its edit and continue buttons to the screen that
 * hosts the list. initClickListener sends each tap to HandoverProtocolDriverActivity: the edit
 * button calls onClickEdit and the continue button calls onClickContinue. The activity, not the
 * holder, decides what those taps do. The name labels, the separate label from the empty-label ID
 * and the image are only exposed, for the binding code to fill and show.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderHandoverProtocolDriver extends RecyclerView.ViewHolder {

    private TextView firstNameTextView;
    private TextView lastNameTextView;
    private TextView emptyTextView;
    private ImageView driverImageView;
    private Button editButton;
    private Button continueButton;
    private View view;

    public ViewHolderHandoverProtocolDriver(@NonNull View itemView) {
        super(itemView);

        firstNameTextView = itemView.findViewById(R.id.handoverProtocolDriverFirstNameLabel);
        lastNameTextView = itemView.findViewById(R.id.handoverProtocolDriverLastNameLabel);
        emptyTextView = itemView.findViewById(R.id.handoverProtocolDriverEmptyLabel);
        driverImageView = itemView.findViewById(R.id.handoverProtocolDriverImage);
        editButton = itemView.findViewById(R.id.handoverProtocolDriverEditButton);
        continueButton = itemView.findViewById(R.id.handoverProtocolDriverContinueButton);

        this.view = itemView;
    }

    public ImageView getDriverImageView() {
        return driverImageView;
    }

    public TextView getEmptyTextView() {
        return emptyTextView;
    }

    public TextView getFirstNameTextView() {
        return firstNameTextView;
    }

    public TextView getLastNameTextView() {
        return lastNameTextView;
    }

    public Button getEditButton() {
        return editButton;
    }

    public Button getContinueButton() {
        return continueButton;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Can be called on every bind. Both listeners are cleared and then replaced, so a recycled
     * holder keeps exactly one listener per button. The context is read when the tap happens, not
     * when the listener is set.
     */
    public void initClickListener(){
        (this.getEditButton()).setOnClickListener(null);

        (this.getContinueButton()).setOnClickListener(null);

        (this.getEditButton()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HandoverProtocolDriverActivity) ViewHolderHandoverProtocolDriver.this.getView().getContext()).onClickEdit();
            }
        });

        (this.getContinueButton()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HandoverProtocolDriverActivity) ViewHolderHandoverProtocolDriver.this.getView().getContext()).onClickContinue();
            }
        });
    }

}
