/*
 * Keeps a value clamped to its range and draws it as a filled bar with a round thumb at the
 * matching x. Every touch event, not only a drag, moves the value to the finger and then calls the
 * callback. The callback can read value from the slider it is handed.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * A horizontal slider over a range; dragging sets value and tells the callback. With the title
 * shown, the value is written on it.
 */
public class lx2bSlider extends View {
    public Callback callback = null;
    public float value = 0;
    private float minValue = 0;
    private float maxValue = 100;
    private boolean titleShow = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface Callback {
        void onlx2bSliderValueChange(lx2bSlider slider);
    }

    public lx2bSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(float min, float max) {
        minValue = min;
        maxValue = max;
        // Pulls the current value back into the new range and redraws.
        setValue(value);
    }

    public void setValue(float v) {
        value = Math.max(minValue, Math.min(maxValue, v));
        invalidate();
    }

    public void setTitleShow(boolean b) {
        titleShow = b;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() <= 0)
            return false;
        // Maps x across the width onto the range; for example, x 50 on a 200 px view with 0..100
        // gives 25. Positions past either end are clamped by setValue.
        setValue(minValue + event.getX() / getWidth() * (maxValue - minValue));
        if (callback != null)
            callback.onlx2bSliderValueChange(this);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // An empty or reversed range puts the thumb at the left edge instead of dividing by zero.
        float x = maxValue > minValue ? (value - minValue) / (maxValue - minValue) * w : 0;
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, h * 0.4f, w, h * 0.6f, paint);
        paint.setColor(Color.rgb(40, 140, 230));
        canvas.drawRect(0, h * 0.4f, x, h * 0.6f, paint);
        canvas.drawCircle(x, h / 2, h * 0.3f, paint);
        if (titleShow) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(h * 0.35f);
            // The value is rounded to a whole number, so 24.6 shows as 25.
            canvas.drawText(String.format(Locale.ENGLISH, "%.0f", value), w / 2, h * 0.35f, paint);
        }
    }
}
