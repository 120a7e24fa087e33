/*
 * Holds a labelled switch row for one checkbox policy item. Each tap is reported to
 * PrivacyPolicyActivity.onClickSwitch under itemIDX, together with the switch's new state. Taps
 * are dropped while itemIDX is null or when the row is in another activity.
 */
package eu.torralor.fiemobility.ui.privacypolicy;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderPrivacyCheckbox extends RecyclerView.ViewHolder {

    private View view;
    private TextView textView;
    private Switch switchView;
    /**
     * Policy item index to report. It must be set before taps count, and it must match the index
     * that allSwitchesChecked uses for this item.
     */
    public Integer itemIDX;

    public ViewHolderPrivacyCheckbox(View v) {
        super(v);
        this.view = v;
        this.textView = (TextView) v.findViewById(R.id.privacyCellSwitchLabelView);
        this.switchView = (Switch) v.findViewById(R.id.privacyCellSwitchView);
    }


    public View getView() {
        return view;
    }

    public TextView getTextView() {
        return textView;
    }

    public Switch getSwitchView() {
        return switchView;
    }

    public void initClickListener() {
        this.getSwitchView().setOnClickListener(null);
        // This is a click listener rather than a change listener, so only user taps are reported,
        // not programmatic setChecked calls.
        this.getSwitchView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getView().getContext() instanceof PrivacyPolicyActivity && itemIDX != null) {
                    ((PrivacyPolicyActivity) getView().getContext()).onClickSwitch(itemIDX, getSwitchView().isChecked());
                }
            }
        });
    }

}
