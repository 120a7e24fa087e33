/*
 * Caches the single text view of a policy text row, so binding code can set its text without
 * looking the view up again.
 */
package eu.torralor.fiemobility.ui.privacypolicy;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderPrivacyText extends RecyclerView.ViewHolder {

    private TextView textView;

    public ViewHolderPrivacyText(View v) {
        super(v);
        this.textView = (TextView) v.findViewById(R.id.privacyCellTextView);
    }

    public TextView getTextView() {
        return textView;
    }
}
