package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

// SKELETON (h1 replaces): draws the tracked box.
public class lxRectView extends View {
    public Callback callback = null;

    public interface Callback {
        void onlxRectViewClickCbk(PointF ptPercent);
    }

    public lxRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSrcRect(float l, float t, float r, float b) {
    }

    public void setRect(float l, float t, float r, float b) {
    }

    public void clear() {
    }
}
