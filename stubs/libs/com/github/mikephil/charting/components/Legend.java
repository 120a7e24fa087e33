// Stand-in for MPAndroidChart 2.x (not served): the legend below a chart, one coloured form and the
// label of each data set.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {

    public enum LegendForm { SQUARE, CIRCLE }

    public enum LegendPosition { BELOW_CHART_CENTER }

    private boolean enabled = true;
    private float formSize = 8f;
    private LegendForm form = LegendForm.SQUARE;
    private LegendPosition position = LegendPosition.BELOW_CHART_CENTER;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Size of the form in dp. */
    public float getFormSize() {
        return formSize;
    }

    public LegendForm getForm() {
        return form;
    }

    public int getTextColor() {
        return textColor;
    }
}
