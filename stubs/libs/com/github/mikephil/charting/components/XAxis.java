// Stand-in for MPAndroidChart 2.x (not served): the x axis, labelled with the chart data's x values
// below the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    /** Labels left out after each drawn one; below 0 the chart works it out from the space. */
    private int labelsToSkip = -1;
    /** Free space between two labels, in characters. */
    private int spaceBetweenLabels = 4;

    public void setPosition(XAxisPosition pos) {
        position = pos;
    }

    public void setLabelsToSkip(int count) {
        labelsToSkip = Math.max(0, count);
    }

    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public int getLabelsToSkip() {
        return labelsToSkip;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }
}
