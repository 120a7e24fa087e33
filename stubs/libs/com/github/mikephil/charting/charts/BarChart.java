// Stand-in for MPAndroidChart 2.x's BarChart (not served): draws one bar per entry, grown from 0
// (or the axis minimum), side by side when there are several data sets; the highlighted bar in the
// data set's highlight colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends Chart<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean startAtZero() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content, float xStep, float yMin, float yMax) {
        int sets = data.getDataSets().size();
        float barWidth = xStep * 0.7f / Math.max(1, sets);
        float base = yPos(content, Math.max(yMin, Math.min(0, yMax)), yMin, yMax);
        for (int s = 0; s < sets; s++) {
            IBarDataSet set = data.getDataSets().get(s);
            for (BarEntry e : set.getEntries()) {
                float left = xPos(content, xStep, e.getXIndex()) - xStep * 0.35f + s * barWidth;
                float top = yPos(content, e.getVal(), yMin, yMax);
                boolean highlighted = highlight != null && highlight.getDataSetIndex() == s
                        && highlight.getXIndex() == e.getXIndex();
                renderPaint.setStyle(Paint.Style.FILL);
                // The highlighted bar is filled with the highlight colour at full opacity; the
                // library draws it over the bar with the data set's highlight alpha.
                renderPaint.setColor(highlighted ? set.getHighLightColor() : set.getColor(e.getXIndex()));
                canvas.drawRect(left, Math.min(top, base), left + barWidth, Math.max(top, base), renderPaint);
                if (set.isDrawValuesEnabled()) {
                    renderPaint.setColor(set.getValueTextColor());
                    renderPaint.setTextSize(9f * density);
                    renderPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(format(e.getVal()), left + barWidth / 2, top - 2 * density, renderPaint);
                }
            }
        }
    }
}
