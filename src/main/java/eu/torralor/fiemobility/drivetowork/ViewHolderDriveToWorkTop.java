/*
 * Holds the views of the intro row at the top of the drive-to-work list: the intro text, a
 * distance label with a sub-label, and an edit button. The views are looked up once in the
 * constructor and exposed through getters for the code that fills the row.
 */
package eu.torralor.fiemobility.drivetowork;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderDriveToWorkTop extends RecyclerView.ViewHolder {

    private View view;
    private TextView textView;
    private TextView mileageTextView;
    private TextView mileageSubTextView;
    private Button mileageEditButton;

    /**
     * Each lookup runs once per holder; an id missing from the inflated layout leaves its getter
     * returning null.
     */
    public ViewHolderDriveToWorkTop(View v) {
        super(v);

        view = this.view;

        textView = (TextView) v.findViewById(R.id.driveToWorkTopCellIntroLabel);
        mileageTextView = (TextView) v.findViewById(R.id.driveToWorkTopCellMileageLabel);
        mileageSubTextView = (TextView) v.findViewById(R.id.driveToWorkTopCellMileageSubLabel);
        mileageEditButton = (Button) v.findViewById(R.id.driveToWorkTopCellMileageEditButton);
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getMileageTextView() {
        return mileageTextView;
    }

    public TextView getMileageSubTextView() {
        return mileageSubTextView;
    }

    public Button getMileageEditButton() {
        return mileageEditButton;
    }

}
