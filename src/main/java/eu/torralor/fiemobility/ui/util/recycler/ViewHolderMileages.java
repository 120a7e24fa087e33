package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import eu.torralor.fiemobility.R;

public class ViewHolderMileages extends RecyclerView.ViewHolder {

    private View view;

    //Line chart
    private LineChart lineChart;

    /**
     * Default constructor.
     * @param view View this holder was created from.
     */
    public ViewHolderMileages(View view) {
        super(view);
        this.view = view;

        // The line chart is found once. getChart returns the same instance after recycling, so old
        // entries stay until the binder replaces them.
        lineChart = view.findViewById(R.id.mileagesChart);
    }

    /**
     * Get this view holder's view.
     * @return ViewHolder's view
     */
    public View getView() {
        return view;
    }

    /**
     * Get this view holder's chart.
     * @return this chart
     */
    public LineChart getChart() {
        return lineChart;
    }

    public void initChart() {

    }
}
