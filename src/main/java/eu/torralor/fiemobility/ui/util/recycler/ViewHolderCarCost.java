package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;

import eu.torralor.fiemobility.R;

/**
 * View holder for the cost data in the car profile.
 */
public class ViewHolderCarCost extends RecyclerView.ViewHolder {

    //View of this cell
    private View view;

    //Chart of the car costs
    private BarChart barChart;

    //Label texts above chart
    private TextView leftLabel;
    private TextView rightLabel;

    //Value texts under labels
    private TextView leftValue;
    private TextView rightValue;

    /**
     * Constructor for this view holder.
     * @param view View this holder was created from
     */
    public ViewHolderCarCost(View view) {
        super(view);
        this.view = view;

        // Views are looked up once here, so a recycled cell reuses them without searching again.
        // findViewById returns null when the layout lacks an id, and the matching getter then
        // returns null.
        barChart = view.findViewById(R.id.carCostChart);

        leftLabel = view.findViewById(R.id.carCostLeftLabel);
        rightLabel = view.findViewById(R.id.carCostRightLabel);

        leftValue = view.findViewById(R.id.carCostLeftValue);
        rightValue = view.findViewById(R.id.carCostRightValue);
    }

    /**
     * Get this view holder's view.
     * @return ViewHolder's view
     */
    public View getView() {
        return view;
    }

    /**
     * The same chart is returned after recycling, so it still holds the previous row's data until
     * rebound.
     */
    public BarChart getChart() {
        return barChart;
    }

    public TextView getLeftLabel() {
        return leftLabel;
    }

    public TextView getRightLabel() {
        return rightLabel;
    }

    public TextView getLeftValue() {
        return leftValue;
    }

    public TextView getRightValue() {
        return rightValue;
    }
}
