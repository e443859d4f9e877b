/*
 * Swaps an ImageView's picture while a touch is down, with the picture stretched to the view's
 * bounds.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image that shows its second picture while pressed.
 */
public class lxImg extends ImageView {
    private int norRes = 0;
    private int selRes = 0;

    public lxImg(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * bSel shows the second picture at rest too.
     */
    public void setImages(boolean bSel, int nor, int sel) {
        // Both resources have to be set here before any touch, because the touch handler swaps
        // between them.
        norRes = nor;
        selRes = sel;
        setImageResource(bSel ? sel : nor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            setImageResource(selRes);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setImageResource(norRes);
        }
        // Passing the event on keeps the view's normal click handling.
        return super.onTouchEvent(event);
    }
}
