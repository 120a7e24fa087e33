package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;

import eu.torralor.fiemobility.R;

/**
 * View holder containing the consumption per month of the car profile.
 */
public class ViewHolderConsumptionPerMonth extends RecyclerView.ViewHolder {

    //View of this holder
    private View view;

    //Chart containing consumption per month
    private BarChart barChart;

    /**
     * Default constructor.
     * @param view View this holder was created from.
     */
    public ViewHolderConsumptionPerMonth(View view) {
        super(view);
        this.view = view;

        // The chart is looked up once; getChart returns null if the layout lacks this id. A
        // recycled holder keeps its previous data until rebound.
        barChart = view.findViewById(R.id.consumptionPerMonthChart);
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
}
