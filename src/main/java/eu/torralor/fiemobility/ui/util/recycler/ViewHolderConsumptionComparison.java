/*
 * Caches the widgets of a three-column consumption comparison row: a label, a value and a bar for
 * each of the left, center and right columns, plus one indicator beside the center value. The
 * constructor resolves every widget once from the item view. The getters hand those same instances
 * to whoever binds data, so updates made through them change the row on screen directly.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

/**
 * View holder containing the comparison of consumption in the car profile.
 */
public class ViewHolderConsumptionComparison extends RecyclerView.ViewHolder {

    //View of this holder
    private View view;

    //Label texts
    private TextView leftLabel;
    private TextView centerLabel;
    private TextView rightLabel;

    //Value texts
    private TextView leftValue;
    private TextView centerValue;
    private TextView rightValue;

    //Indicator text of the center value
    private TextView centerIndicator;

    //Bars representing percentage
    private TextView barLeft;
    private TextView barCenter;
    private TextView barRight;

    /**
     * Default constructor.
     * @param view View this holder was created from.
     */
    public ViewHolderConsumptionComparison(View view) {
        super(view);
        this.view = view;

        leftLabel = view.findViewById(R.id.consumptionComparisonLeftLabel);
        centerLabel = view.findViewById(R.id.consumptionComparisonCenterLabel);
        rightLabel = view.findViewById(R.id.consumptionComparisonRightLabel);

        leftValue = view.findViewById(R.id.consumptionComparisonLeftValue);
        centerValue = view.findViewById(R.id.consumptionComparisonCenterValue);
        rightValue = view.findViewById(R.id.consumptionComparisonRightValue);

        centerIndicator = view.findViewById(R.id.consumptionComparisonCenterIndicator);

        // The bars are plain text views, so any percentage they show comes from the binding code
        // changing their size or text; nothing here sets them.
        barLeft = view.findViewById(R.id.compareBarLeft);
        barCenter = view.findViewById(R.id.compareBarCenter);
        barRight = view.findViewById(R.id.compareBarRight);
    }

    /**
     * Get this view holder's view.
     * @return ViewHolder's view
     */
    public View getView() {
        return view;
    }

    public TextView getLeftLabel() {
        return leftLabel;
    }

    public TextView getCenterLabel() {
        return centerLabel;
    }

    public TextView getRightLabel() {
        return rightLabel;
    }

    public TextView getLeftValue() {
        return leftValue;
    }

    public TextView getCenterValue() {
        return centerValue;
    }

    public TextView getRightValue() {
        return rightValue;
    }

    /**
     * Only the center column has an indicator; the left and right columns have none.
     */
    public TextView getCenterIndicator() {
        return centerIndicator;
    }

    public TextView getBarLeft() {
        return barLeft;
    }

    public TextView getBarCenter() {
        return barCenter;
    }

    public TextView getBarRight() {
        return barRight;
    }
}
