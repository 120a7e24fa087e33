// Stand-in for MPAndroidChart 2.x (not served): the points of one line, drawn joined, with circles.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private int circleHoleColor = Color.WHITE;
    private int[] circleColors = new int[]{Color.rgb(140, 234, 255)};
    private float circleRadius = 4f;
    private boolean drawHorizontalHighlightIndicator = true;
    private boolean drawVerticalHighlightIndicator = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setCircleColorHole(int color) {
        circleHoleColor = color;
    }

    /**
     * A null or empty array is ignored here; the library has no such check.
     */
    public void setCircleColors(int[] colors) {
        if (colors != null && colors.length > 0) {
            circleColors = colors;
        }
    }

    public void setCircleRadius(float radius) {
        // Stored as given here; the library converts the value from dp to pixels.
        circleRadius = radius;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        drawHorizontalHighlightIndicator = enabled;
    }

    public void setDrawVerticalHighlightIndicator(boolean enabled) {
        drawVerticalHighlightIndicator = enabled;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    @Override
    public int getCircleColor(int index) {
        return circleColors[Math.abs(index) % circleColors.length];
    }

    @Override
    public int getCircleHoleColor() {
        return circleHoleColor;
    }

    @Override
    public boolean isVerticalHighlightIndicatorEnabled() {
        return drawVerticalHighlightIndicator;
    }

    @Override
    public boolean isHorizontalHighlightIndicatorEnabled() {
        return drawHorizontalHighlightIndicator;
    }
}
