// Stand-in for com.kyanogen.signatureview.SignatureView (the library is not served): a pane the
// user signs on with a finger. Each touch stroke is drawn in black onto a white Bitmap the size of
// the view; the app asks whether anything was drawn, takes a copy of the Bitmap, or clears it.
package com.kyanogen.signatureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {

    private final Paint penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private boolean empty = true;
    private float lastX;
    private float lastY;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        penPaint.setColor(Color.BLACK);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeWidth(3f * context.getResources().getDisplayMetrics().density);
    }

    /** Whether no stroke has been drawn since the view was made or last cleared. */
    public boolean isBitmapEmpty() {
        return empty;
    }

    /** A copy of what was drawn, black on white, the size of the view. */
    public Bitmap getSignatureBitmap() {
        ensureBitmap();
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public void clearCanvas() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.WHITE);
        }
        empty = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Bitmap old = bitmap;
        bitmap = null;
        ensureBitmap();
        if (old != null && !empty) {
            bitmapCanvas.drawBitmap(old, 0, 0, null);
        }
    }

    private void ensureBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        ensureBitmap();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the page must not scroll while signing
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                bitmapCanvas.drawPoint(x, y, penPaint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    float hx = event.getHistoricalX(i);
                    float hy = event.getHistoricalY(i);
                    bitmapCanvas.drawLine(lastX, lastY, hx, hy, penPaint);
                    lastX = hx;
                    lastY = hy;
                }
                bitmapCanvas.drawLine(lastX, lastY, x, y, penPaint);
                break;
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        empty = false;
        invalidate();
        return true;
    }
}
