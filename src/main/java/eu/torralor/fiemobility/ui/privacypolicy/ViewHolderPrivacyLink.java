/*
 * Holds a button row for a link policy item and passes its link to
 * PrivacyPolicyActivity.onClickLink on tap. Nothing happens while link is null or outside that
 * activity, and the activity further limits opening to https links.
 */
package eu.torralor.fiemobility.ui.privacypolicy;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderPrivacyLink extends RecyclerView.ViewHolder {

    private View view;
    private Button linkButton;
    /**
     * Target address for this row; it stays null until assigned from outside, and taps are ignored
     * until then.
     */
    public String link = null;

    public ViewHolderPrivacyLink(View v) {
        super(v);
        this.view = v;
        this.linkButton = (Button) v.findViewById(R.id.privacyCellLinkButtonView);
    }

    public View getView() {
        return view;
    }

    public Button getLinkButton() {
        return linkButton;
    }

    public void initClickListener() {
        this.getLinkButton().setOnClickListener(null);
        this.getLinkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getView().getContext() instanceof PrivacyPolicyActivity && link != null) {
                    ((PrivacyPolicyActivity) getView().getContext()).onClickLink(link);
                }
            }
        });
    }

}
