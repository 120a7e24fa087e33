// Stand-in for MPAndroidChart 2.x's LineChart (not served): joins the entries of each data set by a
// line, draws a circle with a hole at each point, and the highlight indicator lines through the
// highlighted point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends Chart<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean startAtZero() {
        return false;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content, float xStep, float yMin, float yMax) {
        for (int s = 0; s < data.getDataSets().size(); s++) {
            ILineDataSet set = data.getDataSets().get(s);
            renderPaint.setStyle(Paint.Style.STROKE);
            // Every line is 2 dp wide; the library draws each data set with that set's own line
            // width setting.
            renderPaint.setStrokeWidth(2 * density);
            renderPaint.setColor(set.getColor(0));
            Entry previous = null;
            for (Entry e : set.getEntries()) {
                if (previous != null) {
                    canvas.drawLine(xPos(content, xStep, previous.getXIndex()), yPos(content, previous.getVal(), yMin, yMax),
                            xPos(content, xStep, e.getXIndex()), yPos(content, e.getVal(), yMin, yMax), renderPaint);
                }
                previous = e;
            }
            float radius = set.getCircleRadius() * density;
            for (Entry e : set.getEntries()) {
                float x = xPos(content, xStep, e.getXIndex());
                float y = yPos(content, e.getVal(), yMin, yMax);
                if (highlight != null && highlight.getDataSetIndex() == s && highlight.getXIndex() == e.getXIndex()) {
                    renderPaint.setStyle(Paint.Style.STROKE);
                    renderPaint.setStrokeWidth(Math.max(1f, density));
                    renderPaint.setColor(set.getHighLightColor());
                    if (set.isVerticalHighlightIndicatorEnabled()) {
                        canvas.drawLine(x, content.top, x, content.bottom, renderPaint);
                    }
                    if (set.isHorizontalHighlightIndicatorEnabled()) {
                        canvas.drawLine(content.left, y, content.right, y, renderPaint);
                    }
                }
                if (radius > 0) {
                    renderPaint.setStyle(Paint.Style.FILL);
                    renderPaint.setColor(set.getCircleColor(e.getXIndex()));
                    canvas.drawCircle(x, y, radius, renderPaint);
                    renderPaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, radius / 2, renderPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    renderPaint.setStyle(Paint.Style.FILL);
                    renderPaint.setColor(set.getValueTextColor());
                    renderPaint.setTextSize(9f * density);
                    renderPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(format(e.getVal()), x, y - radius - 2 * density, renderPaint);
                }
            }
        }
    }
}
