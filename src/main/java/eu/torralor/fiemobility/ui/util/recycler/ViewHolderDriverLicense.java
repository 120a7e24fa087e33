package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

/**
 * View holder containing driver license information.
 */
public class ViewHolderDriverLicense extends RecyclerView.ViewHolder {

    //View of this holder
    private View view;

    //Text view containing the timestamp
    private TextView timestamp;

    //Button showing the driver license status
    private Button status;

    /**
     * Default constructor.
     * @param view View this holder was created from.
     */
    public ViewHolderDriverLicense(View view) {
        super(view);

        // These lookups use the parameter before this.view is assigned; the order has no effect
        // because both refer to the same view.
        timestamp = view.findViewById(R.id.driver_license_cell_timestamp);
        status = view.findViewById(R.id.driver_license_cell_status);

        this.view = view;
    }

    /**
     * Returns the timestamp text view.
     */
    public TextView getLeftText() {
        return timestamp;
    }

    /**
     * Returns the status button.
     */
    public Button getRightText() {
        return status;
    }

    public View getView() {
        return view;
    }
}
