/*
 * Holds a header row's title text, its settings image and the root view; binding code sets the
 * title and can attach a click listener to the settings image.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderHeader extends RecyclerView.ViewHolder {

    private TextView headerText;
    private ImageView settingsBtn;
    private View view;

    public ViewHolderHeader(View view) {
        super(view);

        this.headerText = view.findViewById(R.id.headerText);
        this.settingsBtn = view.findViewById(R.id.headerSettingsBtn);
        this.view = view;
    }

    public ImageView getSettingsBtn() {
        return settingsBtn;
    }

    public TextView getHeaderText() {
        return headerText;
    }

    public View getView() {
        return view;
    }
}
