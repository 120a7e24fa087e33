/*
 * Holds the single next button of an input list and forwards its tap to the host's
 * onClickContinue. This lets the same row work under HandoverProtocolInputsViewActivity and under
 * MobileFormInputsViewActivity. The host is chosen with instanceof when the tap happens, and any
 * other context ignores the tap.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.mobileform.MobileFormInputsViewActivity;

public class ViewHolderHandoverProtocolInputsNextButton extends RecyclerView.ViewHolder {

    private Button nextButton;
    private View view;

    public ViewHolderHandoverProtocolInputsNextButton(@NonNull View itemView) {
        super(itemView);

        nextButton = itemView.findViewById(R.id.handoverProtocolInputsNextButton);

        view = itemView;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Replaces any listener left from an earlier bind, so repeated calls on a recycled holder keep
     * exactly one handler on the button.
     */
    public void initClickListener(){
        (this.nextButton).setOnClickListener(null);

        (this.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewHolderHandoverProtocolInputsNextButton.this.getView().getContext() instanceof HandoverProtocolInputsViewActivity) {
                    ((HandoverProtocolInputsViewActivity) ViewHolderHandoverProtocolInputsNextButton.this.getView().getContext()).onClickContinue();
                } else if (ViewHolderHandoverProtocolInputsNextButton.this.getView().getContext() instanceof MobileFormInputsViewActivity) {
                    ((MobileFormInputsViewActivity) ViewHolderHandoverProtocolInputsNextButton.this.getView().getContext()).onClickContinue();
                }
            }
        });

    }

}
