/*
 * Holds the Proceed button row and forwards its taps to PrivacyPolicyActivity.onClickProceed. The
 * row's context is checked first, so inside any other activity a tap does nothing.
 */
package eu.torralor.fiemobility.ui.privacypolicy;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderPrivacyButton extends RecyclerView.ViewHolder {

    private View view;
    private Button nextButton;

    public ViewHolderPrivacyButton(View v) {
        super(v);
        this.view = v;
        this.nextButton = (Button) v.findViewById(R.id.privacyCellNextButton);
    }

    public View getView() {
        return view;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public void initClickListener() {
        // Clearing the old listener before setting the new one means repeated calls, such as when
        // a recycled holder is bound again, leave exactly one handler.
        this.getNextButton().setOnClickListener(null);
        this.getNextButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getView().getContext() instanceof PrivacyPolicyActivity) {
                    ((PrivacyPolicyActivity) getView().getContext()).onClickProceed();
                }
            }
        });
    }
}
