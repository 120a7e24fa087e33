/*
 * Holds the views of one switch row and reports each tap to the hosting activity as the value "Y"
 * or "N" under the row's key. The binder sets key and calls initClickListener. At click time the
 * listener reads the switch state and hands the value to whichever of the two activity types hosts
 * the view. Nothing is sent while key is null or when the context is any other type.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.mobileform.MobileFormInputsViewActivity;

public class ViewHolderHandoverProtocolRadio extends RecyclerView.ViewHolder {
    private Switch radioButtonSwitch;
    private TextView labelTextView;
    private LinearLayout backgroundView;
    private View view;
    /**
     * Must be set by the binder before taps count; while it is null every click is ignored. The
     * listener reads it at click time, so after a recycled row is rebound the newest key is used.
     */
    public String key = null;

    public ViewHolderHandoverProtocolRadio(View itemView) {

        super(itemView);
        this.radioButtonSwitch = itemView.findViewById(R.id.handoverProtocolRadioToggleButton);
        this.labelTextView = itemView.findViewById(R.id.handoverProtocolRadioLabel);
        this.backgroundView = itemView.findViewById(R.id.handoverProtocolRadioBackgroundView);
        this.view = itemView;
    }

    public Switch getRadioButtonSwitch() {
        return radioButtonSwitch;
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

    public void initClickListener() {
        this.getRadioButtonSwitch().setOnClickListener(null);
        // Holders are reused, so this may run at every bind; setting a new listener replaces the
        // old one, and at most one listener is active per switch.
        this.getRadioButtonSwitch().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // update value for the particular radiobutton with the current key on change
                if (ViewHolderHandoverProtocolRadio.this.key != null) {
                    // if handover activity
                    if (ViewHolderHandoverProtocolRadio.this.getView().getContext() instanceof HandoverProtocolInputsViewActivity) {
                        HandoverProtocolInputsViewActivity context = (HandoverProtocolInputsViewActivity) ViewHolderHandoverProtocolRadio.this.getView().getContext();
                        // A Switch toggles its checked state before the click listener runs, so
                        // isChecked here gives the new state: a tap that turns it on sends "Y",
                        // one that turns it off sends "N".
                        String value = ViewHolderHandoverProtocolRadio.this.getRadioButtonSwitch().isChecked() ? "Y" : "N";
                        context.onUpdateKeyValue(ViewHolderHandoverProtocolRadio.this.key, value);
                    } else if (ViewHolderHandoverProtocolRadio.this.getView().getContext() instanceof MobileFormInputsViewActivity) {
                        MobileFormInputsViewActivity context = (MobileFormInputsViewActivity) ViewHolderHandoverProtocolRadio.this.getView().getContext();
                        String value = ViewHolderHandoverProtocolRadio.this.getRadioButtonSwitch().isChecked() ? "Y" : "N";
                        context.onUpdateKeyValue(ViewHolderHandoverProtocolRadio.this.key, value);
                    }
                }
            }
        });
    }
}
