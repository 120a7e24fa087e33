/*
 * Holds the save-locally and submit buttons of the last handover step and routes their taps to
 * HandoverProtocolFinishActivity. That activity's onClickSaveLocally and onClickSubmit do the
 * work. The context is read and cast when the tap happens, with no type check, so the row must be
 * shown by that activity.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderHandoverProtocolFinish extends RecyclerView.ViewHolder {

    private Button saveButton;
    private Button submitButton;
    private View view;

    public ViewHolderHandoverProtocolFinish(@NonNull View itemView) {
        super(itemView);

        saveButton = itemView.findViewById(R.id.handoverProtocolFinishSaveLocallyButton);
        submitButton = itemView.findViewById(R.id.handoverProtocolFinishSubmitButton);

        view = itemView;
    }

    public Button getSaveButton() {
        return this.saveButton;
    }

    public Button getSubmitButton() {
        return this.submitButton;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Clears both listeners before setting new ones. Calling this on every bind therefore leaves
     * one listener per button, even on a recycled holder.
     */
    public void initClickListener() {
        submitButton.setOnClickListener(null);

        saveButton.setOnClickListener(null);

        (this.getSaveButton()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HandoverProtocolFinishActivity) ViewHolderHandoverProtocolFinish.this.getView().getContext()).onClickSaveLocally();
            }
        });

        (this.getSubmitButton()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HandoverProtocolFinishActivity) ViewHolderHandoverProtocolFinish.this.getView().getContext()).onClickSubmit();
            }
        });
    }
}
