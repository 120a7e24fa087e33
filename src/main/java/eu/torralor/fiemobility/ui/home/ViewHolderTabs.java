/*
 * Holds the three tab buttons of the home list's tab row, looked up once when the row view is
 * created. The getters hand them out so code outside the holder can set their text, state and
 * click handlers.
 */
package eu.torralor.fiemobility.ui.home;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderTabs extends RecyclerView.ViewHolder {
    private Button newsBtn, serviceBtn, toolsBtn;

    public ViewHolderTabs(View itemView) {
        super(itemView);

        newsBtn = itemView.findViewById(R.id.tabNewsBtn);
        serviceBtn = itemView.findViewById(R.id.tabServiceBtn);
        toolsBtn = itemView.findViewById(R.id.tabToolsBtn);
    }

    public Button getNewsButton(){
        return this.newsBtn;
    }
    public Button getServiceButton() {
        return this.serviceBtn;
    }
    public Button getToolsButton() {
        return this.toolsBtn;
    }
}
