/*
 * Holds the three tab buttons of the car detail row, looked up once from the given item view;
 * callers attach listeners and styling through the getters.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

/**
 * View Holder for switch between information, analytics and tools
 * in the car detail view.
 */
public class ViewHolderCarTabs extends RecyclerView.ViewHolder {

    private Button infoBtn;
    private Button analyticsBtn;
    private Button toolsBtn;


    /**
     * The item view passed in must contain all three button ids, otherwise the matching getter
     * returns null.
     */
    public ViewHolderCarTabs(View itemView) {
        super(itemView);
        infoBtn = itemView.findViewById(R.id.tabInfoBtn);
        analyticsBtn = itemView.findViewById(R.id.tabAnalyticsBtn);
        toolsBtn = itemView.findViewById(R.id.tabToolsBtn);
    }

    public Button getInfoButton() {
        return infoBtn;
    }

    public Button getAnalyticsButton() {
        return analyticsBtn;
    }

    public Button getToolsButton() {
        return toolsBtn;
    }
}
