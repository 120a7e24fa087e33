package eu.torralor.fiemobility.ui.cars;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.torralor.fiemobility.R;

/**
 * The pager page shown when the driver has no cars: a single message. CarPagerAdapter sets
 * typeLight before the view is created.
 */
public class EmptyFragment extends Fragment {

    public Typeface typeLight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_empty, container, false);

        TextView emptyLabel = (TextView)rootView.findViewById(R.id.emptyFragmentLabel);
        emptyLabel.setTypeface(typeLight);

        return rootView;
    }
}
