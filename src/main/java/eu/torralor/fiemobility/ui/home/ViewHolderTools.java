/*
 * Binds one tool card in a list shown by MainActivity or CarDetailActivity, and forwards a tap on
 * the card to that activity's onClickTool with the bound ToolsEntry. The click listener is
 * installed once in the constructor and reads the entry field only when the tap happens. So
 * setEntry on a recycled holder redirects taps without registering a new listener.
 */
package eu.torralor.fiemobility.ui.home;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.ToolsEntry;
import eu.torralor.fiemobility.ui.cars.CarDetailActivity;

public class ViewHolderTools extends RecyclerView.ViewHolder {
    private ImageView logo;
    private TextView title, sub;
    private CardView cardView;

    private ToolsEntry entry;

    private Activity main;

    public ViewHolderTools(View itemView, Activity main) {
        super(itemView);

        cardView = itemView.findViewById(R.id.toolsCardView);
        logo = itemView.findViewById(R.id.ivToolsLogo);
        title = itemView.findViewById(R.id.tvToolsTitle);
        sub = itemView.findViewById(R.id.tvToolsInfo);

        this.main = main;

        // Any other activity type gets no listener, so taps on the card do nothing; a tap before
        // setEntry passes null.
        if (main instanceof MainActivity) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)main).onClickTool(entry);
                }
            });
        }
        else if (main instanceof CarDetailActivity) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CarDetailActivity)main).onClickTool(entry);
                }
            });
        }
    }

    public ImageView getLogo(){
        return logo;
    }
    public TextView getTitleView(){
        return title;
    }
    public TextView getSubTitleView(){
        return sub;
    }

    public void setEntry(ToolsEntry entry) {
        this.entry = entry;
    }
}
