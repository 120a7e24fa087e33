/*
 * Chart marker for the mileage chart that shows the highlighted reading's value and date in two
 * labels. MPAndroidChart calls refreshContent before drawing, then uses the offsets to center the
 * marker horizontally and rest its bottom edge on the point.
 */
package eu.torralor.fiemobility.ui.cars;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.Date;

public class MileageChartMarker extends MarkerView {

    private Typeface light;
    private Typeface regular;

    /**
     * Field initializers run after the superclass constructor has built the view tree from the
     * layout, so both lookups find their labels.
     */
    private TextView topLabel = (TextView)findViewById(R.id.mileageMarkerTopLabel);
    private TextView subLabel = (TextView)findViewById(R.id.mileageMarkerSubLabel);

    public MileageChartMarker(Context context, int layoutResource, Typeface regularTypeface, Typeface lightTypeface) {
        super(context, layoutResource);
        light = lightTypeface;
        regular = regularTypeface;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // entry data holds the reading date as a MySQL date string
        Date dateValue = AppUtil.mysqlDateStringToDate(e.getData().toString());
        Double value = Double.parseDouble(""+e.getVal());

        topLabel.setText(AppUtil.formatNumber(value,0,true));
        topLabel.setTypeface(regular);

        // The date is shown as two-digit day, two-digit month and four-digit year, separated by
        // dots.
        subLabel.setText(AppUtil.formatDate(dateValue,"dd.MM.yyyy"));
        subLabel.setTypeface(light);
    }

    @Override
    public int getXOffset(float xpos) {
        return -(getWidth()/2);
    }

    @Override
    public int getYOffset(float ypos) {
        // Lifting by the marker's own height keeps it above the point at any text size, unlike the
        // fixed 50 in BarChartMarker.
        return -getHeight();
    }
}
