/*
 * Chart marker that shows the value of a highlighted bar entry in one label. MPAndroidChart calls
 * refreshContent with the highlighted entry before drawing the marker, then asks for the offsets
 * that place it, centered over the bar and 50 pixels up.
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

public class BarChartMarker extends MarkerView {

    private Typeface light;
    private Typeface regular;

    /**
     * Field initializers run after super(context, layoutResource) returns, so this lookup finds
     * the label inside the view tree built from the marker layout.
     */
    private TextView topLabel = (TextView)findViewById(R.id.barChartTopLabel);

    public BarChartMarker(Context context, int layoutResource, Typeface regularTypeface, Typeface lightTypeface) {
        super(context, layoutResource);
        light = lightTypeface;
        regular = regularTypeface;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The float value is turned into a string and parsed back into a Double, so 1234.5f
        // becomes 1234.5 before AppUtil formats it.
        Double value = Double.parseDouble(""+e.getVal());
        topLabel.setText(AppUtil.formatNumber(value,0,true));
        topLabel.setTypeface(regular);
    }

    @Override
    public int getXOffset(float xpos) {
        return -(getWidth()/2);
    }

    @Override
    public int getYOffset(float ypos) {
        return -50;
    }
}
