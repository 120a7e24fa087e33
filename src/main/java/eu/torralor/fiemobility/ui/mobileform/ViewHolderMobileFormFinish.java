/*
 * Holds the views of the finish row in a form list: a label, a submit button and a save-locally
 * button. initClickListener binds both buttons to the hosting screen by casting the item view's
 * context to MobileFormFinishActivity, so the row must be inflated with that activity's context or
 * a click throws ClassCastException.
 */
package eu.torralor.fiemobility.ui.mobileform;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderMobileFormFinish extends RecyclerView.ViewHolder {

    private TextView labelTextView;
    private Button submitButton;
    private Button saveLocallyButton;

    private View view;

    public ViewHolderMobileFormFinish(View itemView) {
        super(itemView);
        labelTextView = (TextView) itemView.findViewById(R.id.mobileFormFinishLabel);
        submitButton = (Button) itemView.findViewById(R.id.mobileFormFinishSubmitButton);
        saveLocallyButton = (Button) itemView.findViewById(R.id.mobileFormFinishSaveLocallyButton);
        view = itemView;
    }

    public Button getSubmitButton() {
        return submitButton;
    }

    public Button getSaveLocallyButton() {
        return saveLocallyButton;
    }

    public TextView getLabelTextView() {
        return labelTextView;
    }

    public View getView() {
        return view;
    }

    /**
     * Old listeners are cleared and new ones set on each call, so a recycled holder never keeps
     * handlers from an earlier bind.
     */
    public void initClickListener() {
        submitButton.setOnClickListener(null);
        saveLocallyButton.setOnClickListener(null);

        getSubmitButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MobileFormFinishActivity)getView().getContext()).onClickSubmit();
            }
        });

        getSaveLocallyButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MobileFormFinishActivity)getView().getContext()).onClickSaveLocally();
            }
        });
    }
}
