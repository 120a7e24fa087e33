// Stand-in for MPAndroidChart 2.x (not served): what BarChart and LineChart share. A View that keeps
// the data and settings it is given and draws the visible window of x values: grid background, axes
// and labels, the data (by the subclass), legend, description and the marker of the highlighted
// value. A tap highlights the value under it; a drag scrolls when dragging is enabled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class Chart<D extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    /** getPaint index of the paint that draws the no-data text. */
    public static final int PAINT_INFO = 7;

    protected D data;
    protected Highlight highlight;
    protected final float density;

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private MarkerView markerView;

    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridBackgroundPaint = new Paint();
    protected final Paint renderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The library's default no-data text is "No chart data available."; this stub shows "No data"
     * unless setNoDataText replaces it.
     */
    private String noDataText = "No data";
    /**
     * Empty by default, so no description is drawn; the library starts with the text "Description"
     * in the chart's corner until setDescription replaces it.
     */
    private String description = "";

    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom;
    private boolean highlightPerTapEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private boolean drawBorders;
    private boolean dragDecelerationEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean autoScaleMinMaxEnabled;
    private boolean dragEnabled = true;

    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float lowestVisibleX;

    private float lastTouchX;
    private boolean dragging;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(12f * density);
        textPaint.setTextSize(10f * density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Math.max(1f, density));
        linePaint.setColor(Color.GRAY);
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    public void setData(D data) {
        this.data = data;
        highlight = null;
        lowestVisibleX = 0;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** The paint of the given kind; only PAINT_INFO (the no-data text) is kept. */
    public Paint getPaint(int which) {
        // The library also returns its description paint and, in bar and line charts, its grid
        // background paint for their own indices, where this stub gives null.
        return which == PAINT_INFO ? infoPaint : null;
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setDescription(String desc) {
        description = desc;
        invalidate();
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundPaint.setColor(color);
        invalidate();
    }

    public void setMarkerView(MarkerView v) {
        markerView = v;
        invalidate();
    }

    /**
     * Stored only: this stub never zooms, so the scale, pinch-zoom and double-tap-zoom flags
     * change nothing, while the library zooms on pinch and double-tap gestures when they are
     * enabled.
     */
    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    /**
     * Stored only: scrolling stops as soon as the finger lifts, without the fling that the library
     * continues after a drag when deceleration is enabled.
     */
    public void setDragDecelerationEnabled(boolean enabled) {
        dragDecelerationEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMaxEnabled = enabled;
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** At most this many x values are visible at once; the rest is reached by dragging. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = Math.max(1f, maxXRange);
        moveViewToX(lowestVisibleX);
    }

    /** Scrolls so that the given x index is the leftmost visible one (as far as the data allows). */
    public void moveViewToX(float xIndex) {
        float max = data == null ? 0 : Math.max(0, data.getXValCount() - visibleRange());
        lowestVisibleX = Math.max(0, Math.min(xIndex, max));
        invalidate();
    }

    /** Highlights the entry at xIndex of the given data set; an index with no such entry clears it. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        highlight = null;
        if (data != null && data.getEntry(dataSetIndex, xIndex) != null
                && data.getDataSets().get(dataSetIndex).isHighlightEnabled()) {
            highlight = new Highlight(xIndex, dataSetIndex);
        }
        invalidate();
    }

    /** Whether the value axis reaches down (or up) to 0, as bars grow from there. */
    protected abstract boolean startAtZero();

    protected abstract void drawData(Canvas canvas, RectF content, float xStep, float yMin, float yMax);

    protected float xPos(RectF content, float xStep, int xIndex) {
        return content.left + (xIndex - lowestVisibleX + 0.5f) * xStep;
    }

    protected float yPos(RectF content, float value, float yMin, float yMax) {
        return content.bottom - (value - yMin) / (yMax - yMin) * content.height();
    }

    protected static String format(float value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e9) {
            return String.valueOf((long) value);
        }
        return String.format("%.1f", value);
    }

    private float visibleRange() {
        int count = data == null ? 0 : data.getXValCount();
        return Math.max(1f, Math.min(visibleXRangeMaximum, count));
    }

    /** The value range shown: the data's (of the visible window when autoscaling), then the left axis' fixed bounds. */
    private float[] valueRange() {
        int from = 0;
        int to = data.getXValCount() - 1;
        if (autoScaleMinMaxEnabled) {
            from = (int) Math.floor(lowestVisibleX);
            to = (int) Math.ceil(lowestVisibleX + visibleRange()) - 1;
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                if (e.getXIndex() >= from && e.getXIndex() <= to) {
                    min = Math.min(min, e.getVal());
                    max = Math.max(max, e.getVal());
                }
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (startAtZero()) {
            min = Math.min(min, 0);
            max = Math.max(max, 0);
        }
        // Both axes share this one range, taken from the left axis only; the library scales data
        // sets bound to the right axis by that axis' own bounds.
        if (axisLeft.getAxisMaxValue() == null) {
            max += (max - min) * 0.1f;
        } else {
            max = axisLeft.getAxisMaxValue();
        }
        if (axisLeft.getAxisMinValue() != null) {
            min = axisLeft.getAxisMinValue();
        }
        if (max <= min) {
            max = min + 1;
        }
        return new float[]{min, max};
    }

    private float labelWidth(YAxis axis, float[] range) {
        if (!axis.isDrawLabelsEnabled()) {
            return 0;
        }
        textPaint.setTypeface(axis.getTypeface());
        return Math.max(textPaint.measureText(format(range[0])), textPaint.measureText(format(range[1]))) + 4 * density;
    }

    private float legendHeight() {
        return legend.isEnabled() && !data.getDataSets().isEmpty()
                ? Math.max(legend.getFormSize() * density, textPaint.getTextSize()) + 8 * density : 0;
    }

    private RectF contentRect(float[] range) {
        float textHeight = textPaint.getTextSize();
        return new RectF(
                getPaddingLeft() + labelWidth(axisLeft, range),
                getPaddingTop() + textHeight / 2 + 4 * density,
                getWidth() - getPaddingRight() - labelWidth(axisRight, range),
                getHeight() - getPaddingBottom() - legendHeight() - (xAxis.isDrawLabelsEnabled() ? textHeight + 4 * density : 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getXValCount() == 0) {
            if (noDataText != null) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
            }
            return;
        }
        float[] range = valueRange();
        RectF content = contentRect(range);
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        float xStep = content.width() / visibleRange();

        canvas.drawRect(content, gridBackgroundPaint);
        drawYAxis(canvas, axisLeft, content, range, true);
        drawYAxis(canvas, axisRight, content, range, false);
        drawXAxis(canvas, content, xStep);

        canvas.save();
        canvas.clipRect(content);
        drawData(canvas, content, xStep, range[0], range[1]);
        canvas.restore();

        if (drawBorders) {
            linePaint.setColor(Color.BLACK);
            canvas.drawRect(content, linePaint);
        }
        drawLegend(canvas);
        if (description != null && description.length() > 0) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTypeface(null);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, content.right - 4 * density, content.bottom - 4 * density, textPaint);
        }
        drawMarker(canvas, content, xStep, range);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF content, float[] range, boolean left) {
        linePaint.setColor(Color.GRAY);
        textPaint.setColor(axis.getTextColor());
        textPaint.setTypeface(axis.getTypeface());
        textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        int n = axis.getLabelCount();
        for (int i = 0; i < n; i++) {
            float value = range[0] + i * (range[1] - range[0]) / (n - 1);
            float y = yPos(content, value, range[0], range[1]);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                float x = left ? content.left - 2 * density : content.right + 2 * density;
                canvas.drawText(format(value), x, y + textPaint.getTextSize() / 3, textPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, linePaint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF content, float xStep) {
        linePaint.setColor(Color.GRAY);
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTypeface(xAxis.getTypeface());
        textPaint.setTextAlign(Paint.Align.CENTER);
        List<String> labels = data.getXVals();
        int skip = xAxis.getLabelsToSkip();
        if (skip < 0) {
            float widest = 0;
            for (String label : labels) {
                widest = Math.max(widest, textPaint.measureText(label));
            }
            float needed = widest + xAxis.getSpaceBetweenLabels() * textPaint.measureText("h");
            skip = Math.max(0, (int) Math.ceil(needed / xStep) - 1);
        }
        int first = (int) Math.floor(lowestVisibleX);
        int last = Math.min(labels.size() - 1, (int) Math.ceil(lowestVisibleX + visibleRange()) - 1);
        for (int i = first; i <= last; i++) {
            float x = xPos(content, xStep, i);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            }
            if (xAxis.isDrawLabelsEnabled() && i % (skip + 1) == 0 && labels.get(i) != null) {
                canvas.drawText(labels.get(i), x, content.bottom + textPaint.getTextSize() + 2 * density, textPaint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
        }
    }

    private void drawLegend(Canvas canvas) {
        float height = legendHeight();
        if (height == 0) {
            return;
        }
        float form = legend.getFormSize() * density;
        float gap = 4 * density;
        textPaint.setColor(legend.getTextColor());
        textPaint.setTypeface(null);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float total = 0;
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            total += form + gap + textPaint.measureText(String.valueOf(set.getLabel())) + 2 * gap;
        }
        // Entries are centred across the view; the library's default legend position is below the
        // chart, aligned to the left.
        float x = (getWidth() - total) / 2;
        float cy = getHeight() - getPaddingBottom() - height / 2;
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            renderPaint.setStyle(Paint.Style.FILL);
            renderPaint.setColor(set.getColor(0));
            if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + form / 2, cy, form / 2, renderPaint);
            } else {
                canvas.drawRect(x, cy - form / 2, x + form, cy + form / 2, renderPaint);
            }
            x += form + gap;
            String label = String.valueOf(set.getLabel());
            canvas.drawText(label, x, cy + textPaint.getTextSize() / 3, textPaint);
            x += textPaint.measureText(label) + 2 * gap;
        }
    }

    private void drawMarker(Canvas canvas, RectF content, float xStep, float[] range) {
        if (markerView == null || highlight == null) {
            return;
        }
        Entry e = data.getEntry(highlight.getDataSetIndex(), highlight.getXIndex());
        if (e == null || e.getXIndex() < Math.floor(lowestVisibleX) || e.getXIndex() >= lowestVisibleX + visibleRange()) {
            return;
        }
        float x = xPos(content, xStep, e.getXIndex());
        float y = yPos(content, e.getVal(), range[0], range[1]);
        markerView.refreshContent(e, highlight);
        markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        canvas.save();
        canvas.translate(x + markerView.getXOffset(x), y + markerView.getYOffset(y));
        markerView.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || data.getXValCount() == 0 || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                dragging = false;
                if (dragEnabled && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastTouchX;
                if (dragEnabled && (dragging || Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    dragging = true;
                    RectF content = contentRect(valueRange());
                    moveViewToX(lowestVisibleX - dx / (content.width() / visibleRange()));
                    lastTouchX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && highlightPerTapEnabled) {
                    RectF content = contentRect(valueRange());
                    int xIndex = (int) Math.floor(lowestVisibleX + (event.getX() - content.left) / (content.width() / visibleRange()));
                    // Tapping the value that is already highlighted highlights it again here,
                    // whereas the library clears the highlight on such a repeated tap.
                    highlightValue(xIndex, dataSetAt(xIndex));
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /** The first highlightable data set with an entry at xIndex, or -1. */
    private int dataSetAt(int xIndex) {
        for (int i = 0; i < data.getDataSets().size(); i++) {
            if (data.getDataSets().get(i).isHighlightEnabled() && data.getEntry(i, xIndex) != null) {
                return i;
            }
        }
        return -1;
    }
}
