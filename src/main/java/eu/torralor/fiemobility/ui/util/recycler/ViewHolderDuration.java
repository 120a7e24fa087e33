package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.util.ProgressProfileView;

/**
 * View holder containing duration on a vehicle in the car profile view.
 */
public class ViewHolderDuration extends RecyclerView.ViewHolder {

    //View of this holder
    private View view;

    //Labels of duration: start and end dates, title and duration text
    private TextView durationCellEndDateLabel;
    private TextView durationCellStartDateLabel;
    private TextView carDurationProgressBigLabel;
    private TextView carDurationProgressSmallLabel;

    //Bar containing the progress background
    private LinearLayout carDurationProgressBar;

    //Progress indicator, segment of progress bar
    private TextView carDetailDurationProgressLabel;

    //Label below progress bar
    private TextView carDurationBottomLabel;

    //Progress circle
    private ProgressProfileView progressCircle;

    /**
     * Default constructor.
     * @param view View this holder was created from.
     */
    public ViewHolderDuration(View view) {
        super(view);
        this.view = view;

        // End and start labels are found here in that order. getStartLabel and getEndLabel return
        // them by field, so order is irrelevant.
        durationCellEndDateLabel = view.findViewById(R.id.durationCellEndDateLabel);
        durationCellStartDateLabel = view.findViewById(R.id.durationCellStartDateLabel);
        carDurationProgressBigLabel = view.findViewById(R.id.carDurationProgressBigLabel);
        carDurationProgressSmallLabel = view.findViewById(R.id.carDurationProgressSmallLabel);
        carDurationProgressBar = view.findViewById(R.id.carDurationProgressBar);
        carDetailDurationProgressLabel = view.findViewById(R.id.carDetailDurationProgressLabel);
        carDurationBottomLabel = view.findViewById(R.id.carDurationBottomLabel);
        // The generic lookup is assigned to ProgressProfileView. A different view type under this
        // id fails with ClassCastException when the holder is built.
        progressCircle = view.findViewById(R.id.carProgressCircle);
    }

    /**
     * Get this view holder's view.
     * @return ViewHolder's view
     */
    public View getView() {
        return view;
    }

    public TextView getStartLabel() {
        return durationCellStartDateLabel;
    }

    public TextView getEndLabel() {
        return durationCellEndDateLabel;
    }

    /**
     * Returns the big progress label. getProgressSmall returns the small one.
     */
    public TextView getProgressLabel() {
        return carDurationProgressBigLabel;
    }

    public TextView getProgressSmall() {
        return carDurationProgressSmallLabel;
    }

    /**
     * The bar background is a LinearLayout, and the indicator segment is a separate TextView.
     * Their relative size is set by the binder.
     */
    public LinearLayout getProgressBarBg() {
        return carDurationProgressBar;
    }

    public TextView getProgressBarIndicator() {
        return carDetailDurationProgressLabel;
    }

    public TextView getBottomLabel() {
        return carDurationBottomLabel;
    }

    public ProgressProfileView getProgressCircle() {
        return progressCircle;
    }
}
