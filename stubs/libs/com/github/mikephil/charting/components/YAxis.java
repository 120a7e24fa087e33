// Stand-in for MPAndroidChart 2.x (not served): a y axis, its label count and optional fixed bounds.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private int labelCount = 6;
    private boolean forceLabels;
    private Float axisMinValue;
    private Float axisMaxValue;

    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public void setPosition(YAxisLabelPosition pos) {
        position = pos;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** The fixed lower bound, or null when the data decides. */
    public Float getAxisMinValue() {
        return axisMinValue;
    }

    /** The fixed upper bound, or null when the data decides. */
    public Float getAxisMaxValue() {
        return axisMaxValue;
    }
}
