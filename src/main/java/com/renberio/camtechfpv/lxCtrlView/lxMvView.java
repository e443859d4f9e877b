/*
 * Holds a translucent panel of tap buttons, each given fixed coordinates in add and laid out by
 * lxBasicView.layoutChildren, and reacts to them in onBasicViewChange. Ripple and VR act on the
 * lxEglView given by setGlView, so that view must be set before they are tapped. Roll is only read
 * back through getBRoll. The three track buttons act as one choice whose index becomes recMode,
 * and getTrackPath turns that index into a file.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.widget.FrameLayout;

import com.briviLio.lxEglView;
import com.lcfld.s2fpv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.FileUtil;

// The effects panel: water ripple, roll, VR split and the recording's background track.
public class lxMvView extends FrameLayout implements lxBasicView.Listener {
    public Callback callback = null;
    // Background track of a recording: 0 none, 1 bgm1, 2 bgm2.
    public int recMode = 0;
    private lxEglView glView = null;
    /**
     * Grows with each setWaterRippleAddSpeed step and goes back to 0 when the ripple is turned
     * off, so the next ripple starts again from its first phase.
     */
    private volatile float ripplePhase = 0f;
    private final lxBasicView close = add("Close", 1, 1120, 24, 136, 72);
    private final lxBasicView ripple = add("Ripple", 2, 340, 280, 180, 80);
    private final lxBasicView roll = add("Roll", 2, 560, 280, 180, 80);
    private final lxBasicView split = add("VR", 2, 780, 280, 180, 80);
    private final lxBasicView[] tracks = {add("No track", 2, 340, 400, 180, 80),
            add("Track 1", 2, 560, 400, 180, 80), add("Track 2", 2, 780, 400, 180, 80)};

    public interface Callback {
        void onMvViewClose(lxMvView view);
    }

    public lxMvView(Context context) {
        super(context);
        setBackgroundColor(0x66000000);
        // Marks "No track" as chosen at the start, which matches recMode 0.
        tracks[0].state = 1;
    }

    /**
     * Each button reports to this panel as its listener and is added as a child, so the panel's
     * own layout places it.
     */
    private lxBasicView add(String word, int states, float x, float y, float w, float h) {
        lxBasicView v = new lxBasicView(getContext(), this, word, lxBasicView.TAP, states, x, y, w, h);
        addView(v);
        return v;
    }

    // The absolute path of a copy of the track in the cache dir, null for none or on failure.
    public static String getTrackPath(Context ctx, int recMode) {
        if (recMode == 0)
            return null;
        // The file is rewritten on every call, replacing any earlier copy; for example, recMode 1
        // copies R.raw.bgm1 into bgm1.mp3.
        File f = new File(ctx.getCacheDir(), "bgm" + recMode + ".mp3");
        try (InputStream in = ctx.getResources().openRawResource(recMode == 1 ? R.raw.bgm1 : R.raw.bgm2);
             OutputStream out = new FileOutputStream(f)) {
            FileUtil.copy(in, out);
        } catch (IOException e) {
            // A failed copy gives null, the same answer as for no track.
            return null;
        }
        return f.getAbsolutePath();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        lxBasicView.layoutChildren(this);
    }

    @Override
    public void onBasicViewChange(lxBasicView v, int action) {
        if (v == close) {
            callback.onMvViewClose(this);
        } else if (v == ripple) {
            // Only the change to off is handled here; while the ripple is on,
            // setWaterRippleAddSpeed drives it.
            if (ripple.state == 0) {
                ripplePhase = 0f;
                glView.setWaterRipple(false, 0f);
                glView.requestRender();
            }
        } else if (v == split) {
            glView.setVr3d(split.state == 1);
        } else if (v != roll) {
            for (int i = 0; i < tracks.length; i++) {
                // Turns the tapped track on and the others off, so exactly one is chosen, and
                // recMode takes its index; for example, Track 2 gives 2.
                tracks[i].state = tracks[i] == v ? 1 : 0;
                tracks[i].invalidate();
                if (tracks[i] == v)
                    recMode = i;
            }
        }
    }

    public void setGlView(lxEglView view) {
        glView = view;
    }

    public boolean getWaterRippleFilter() {
        return ripple.isOn();
    }

    // Called every 25 ms while the ripple is on: advances its phase by f.
    public void setWaterRippleAddSpeed(float f) {
        ripplePhase += f;
        glView.setWaterRipple(true, ripplePhase);
    }

    public boolean getBRoll() {
        return roll.isOn();
    }

    public void setSplit(int split) {
        // Only changes the button's look; unlike a tap, it does not pass the change on to the GL
        // view.
        this.split.state = split;
        this.split.invalidate();
    }

    public int getSplit() {
        return split.state;
    }
}
