package com.briviLio;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.briviLio.midea.lxHwEncoder;

// SKELETON (h3 replaces): the video view.
public class lxEglView extends View {
    public boolean bAutoRander = false;
    public GestureCbk mGestureCbk = null;

    public interface GestureCbk {
        void lxEglViewScaleChangeCbk(lxEglView view, int i);

        void lxEglViewTouchEvenCbk(lxEglView view, int nAction);
    }

    public interface SnapshotCbk {
        void onSnapshotCbk(int errCode, int width, int height, int bpp, int[] pixels, String szBmpPath);
    }

    public lxEglView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void requestRender() {
        postInvalidate();
    }

    public void set(Bitmap bitmap) {
    }

    public void set(byte[] yuv420, int w, int h) {
    }

    public void setRotate(int deg) {
    }

    public void setRotateDx(int d) {
    }

    public void setbFollowContentMode(boolean b) {
    }

    public void setMirror(boolean h, boolean v) {
    }

    public void setLimtScale(float min, float max) {
    }

    public void setScale(float f) {
    }

    public float getScale() {
        return 1f;
    }

    public void setVr3d(boolean b) {
    }

    public void setWaterRipple(boolean on, float phase) {
    }

    public int getCurFps() {
        return 0;
    }

    public void snapshot(int w, int h, int type, String path) {
    }

    public void snapshot(int w, int h, int type, String path, SnapshotCbk cbk) {
    }

    public int startARecord(int w, int h, int recMode, String path, boolean b, lxHwEncoder.ErrCallback errCbk) {
        return -2;
    }

    public void stopRecord() {
    }

    public int getRecState() {
        return 0;
    }

    public long getRecTimeMs() {
        return 0;
    }
}
