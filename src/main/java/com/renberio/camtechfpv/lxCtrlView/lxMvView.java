package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.widget.FrameLayout;

import com.briviLio.lxEglView;

// SKELETON (h1 replaces): the effects panel.
public class lxMvView extends FrameLayout {
    public Callback callback = null;
    public int recMode = 0;

    public interface Callback {
        void onMvViewClose(lxMvView view);
    }

    public lxMvView(Context context) {
        super(context);
    }

    public static String getTrackPath(Context ctx, int recMode) {
        return null;
    }

    public void setGlView(lxEglView view) {
    }

    public boolean getWaterRippleFilter() {
        return false;
    }

    public void setWaterRippleAddSpeed(float f) {
    }

    public boolean getBRoll() {
        return false;
    }

    public void setSplit(int split) {
    }

    public int getSplit() {
        return 0;
    }
}
