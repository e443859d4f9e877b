/*
 * Holds two boxes given as fractions of the view and draws them scaled to its size, so a box from
 * 0.25 to 0.75 on a 400 px wide view spans 100 to 300 px. The setters may run off the main thread.
 * They write under the lock on rect and ask for a redraw with postInvalidate. onDraw reads both
 * boxes under the same lock, so it never sees a box that is only half set.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// Draws the tracked box: the detector's box (thin) and the smoothed one (thick), both in 0..1 of
// the view. Set from the tracker's thread; a tap hands back the point in 0..1.
public class lxRectView extends View {
    public Callback callback = null;
    private final RectF srcRect = new RectF();
    private final RectF rect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface Callback {
        void onlxRectViewClickCbk(PointF ptPercent);
    }

    public lxRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setSrcRect(float l, float t, float r, float b) {
        synchronized (rect) {
            srcRect.set(l, t, r, b);
        }
        postInvalidate();
    }

    public void setRect(float l, float t, float r, float b) {
        synchronized (rect) {
            rect.set(l, t, r, b);
        }
        postInvalidate();
    }

    public void clear() {
        // Collapses both boxes to zero size at the origin, with one redraw request from each
        // setter.
        setSrcRect(0, 0, 0, 0);
        setRect(0, 0, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only the lift of a finger counts, and it is reported as a fraction of the view's size;
        // for example, x 300 on a 400 px view gives 0.75. Returning true keeps the whole gesture
        // in this view.
        if (e.getActionMasked() == MotionEvent.ACTION_UP && callback != null)
            callback.onlxRectViewClickCbk(new PointF(e.getX() / getWidth(), e.getY() / getHeight()));
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth();
        float h = getHeight();
        synchronized (rect) {
            paint.setColor(0xFFFFD000);
            paint.setStrokeWidth(2);
            c.drawRect(srcRect.left * w, srcRect.top * h, srcRect.right * w, srcRect.bottom * h, paint);
            paint.setColor(0xFF30E050);
            paint.setStrokeWidth(5);
            c.drawRect(rect.left * w, rect.top * h, rect.right * w, rect.bottom * h, paint);
        }
    }
}
