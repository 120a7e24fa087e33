package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;

import eu.torralor.fiemobility.R;

/**
 * View holder containing the distance per month in car profile.
 */
public class ViewHolderDistancePerMonth extends RecyclerView.ViewHolder {

    //View of this holder
    private View view;

    //Chart
    private BarChart barChart;

    //Top label
    private TextView topLabel;

    //Labels of left and right text
    private TextView leftLabel;
    private TextView rightLabel;

    //Text of left and right mileage
    private TextView leftMileage;
    private TextView rightMileage;

    /**
     * Default Constructor.
     * @param view View this holder was created from.
     */
    public ViewHolderDistancePerMonth(View view) {
        // The chart and all five labels are found once per holder. A recycled holder returns the
        // same views with their last text, so binding must set each one.
        super(view);

        this.view = view;

        barChart = view.findViewById(R.id.distancePerMonthChart);

        topLabel = view.findViewById(R.id.distancePerMonthTopLabel);
        leftLabel = view.findViewById(R.id.distancePerMonthLeftLabel);
        rightLabel = view.findViewById(R.id.distancePerMonthRightLabel);

        // Each mileage text pairs with the label on the same side: left label with left mileage,
        // right with right.
        leftMileage = view.findViewById(R.id.distancePerMonthLeftMileage);
        rightMileage = view.findViewById(R.id.distancePerMonthRightMileage);

    }

    /**
     * Get this view holder's view.
     * @return ViewHolder's view
     */
    public View getView() {
        return view;
    }

    public BarChart getChart() {
        return barChart;
    }

    public TextView getTopLabel() {
        return topLabel;
    }

    public TextView getLeftLabel() {
        return leftLabel;
    }

    public TextView getRightLabel() {
        return rightLabel;
    }

    public TextView getLeftMileage() {
        return leftMileage;
    }

    public TextView getRightMileage() {
        return rightMileage;
    }
}
