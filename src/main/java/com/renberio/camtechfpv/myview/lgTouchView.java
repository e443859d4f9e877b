/*
 * Turns a horizontal touch into a value and passes it on, together with the phase of the gesture
 * it came from.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch strip: the finger's x across the width maps to minValue..maxValue. The listener gets
 * state 1 on down, 2 on move and 3 on up. Touches count only once progressReady is set.
 */
public class lgTouchView extends View {
    public TouchListener listener = null;
    public float currentValue = 0;
    public float minValue = 0;
    public float maxValue = 100;
    public boolean progressReady = false;

    public interface TouchListener {
        void onTouchProgress(float value, int state);
    }

    public lgTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event sends the rest of that gesture elsewhere, so nothing
        // is reported until a touch that starts after progressReady is set.
        if (!progressReady || getWidth() <= 0)
            return false;
        int state;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                state = 2;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                state = 3;
                break;
            default:
                // Other actions, such as a second finger going down, are kept by the view but not
                // reported.
                return true;
        }
        // The fraction is clamped, so a finger past either edge gives the end value; for example,
        // x 100 on a 400 px view with a range of 0..100 gives 25.
        float f = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        currentValue = minValue + f * (maxValue - minValue);
        if (listener != null)
            listener.onTouchProgress(currentValue, state);
        return true;
    }
}
