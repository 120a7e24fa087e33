/*
 * init sets up the two stroke paints and is run by all three constructors. setProgress clamps and
 * stores the percentage and asks for a redraw. On each draw, onDraw fits a centred square inside
 * the padding and strokes the full ring, then the arc over it.
 */
package eu.torralor.fiemobility.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import eu.torralor.fiemobility.R;

/**
 * Circle showing a percentage (0 to 100) as an arc, clockwise from the top, over a light ring.
 */
public class ProgressProfileView extends View {

    /**
     * Zero until setProgress is called, so the ring first shows with no arc.
     */
    private float progress = 0f;
    private Paint ringPaint;
    private Paint arcPaint;
    private RectF arcBounds = new RectF();

    public ProgressProfileView(Context context) {
        super(context);
        init();
    }

    public ProgressProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Six density-independent pixels converted to pixels: at density 2 the stroke is 12 px.
        // Both paints use it.
        float stroke = 6f * getResources().getDisplayMetrics().density;

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.parseColor("#DDDDDD"));

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    /**
     * @param percent 0 to 100; values outside are drawn as 0 or 100.
     */
    public void setProgress(float percent) {
        // For example, 130 is kept as 100 and -5 as 0.
        progress = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Strokes are centred on the oval's outline, so the square is shrunk by one full stroke to
        // keep the ring inside the view.
        float half = ringPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, a 100 by 80 view without padding and a 12 px stroke gives a size of 68,
        // placed at left 16 and top 6.
        float size = Math.min(width, height) - 2 * half;
        // A view too small for the stroke draws nothing.
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        arcBounds.set(left, top, left + size, top + size);

        canvas.drawOval(arcBounds, ringPaint);
        // -90 degrees is the top, since 0 points right. 25 percent sweeps 90 degrees clockwise.
        // Without the centre, only the outline of the arc is drawn.
        canvas.drawArc(arcBounds, -90f, 360f * progress / 100f, false, arcPaint);
    }
}
