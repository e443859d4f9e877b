/*
 * Builds the whole overlay in field initialisers: top-row toggles placed left to right, media
 * buttons, press buttons, two pads and four trims, all in design coordinates that onLayout scales.
 * Widget events come back through onBasicViewChange, which springs sticks back, arms flips and
 * passes media and view actions to Callback. A flight loop polls the getters, which read widget
 * fields without locking. In path mode, touches on the free area record a line. After the finger
 * lifts, pathPercent and onDraw both find the current segment from the time since flightMs, so
 * flying the line and erasing it advance together.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Arrays;

// The flying overlay: sticks, trims and buttons laid out as fractions of the design size. A line
// drawn with the finger on the free area in path mode is flown as aileron/elevator offsets.
public class lxCtrlView extends FrameLayout implements lxBasicView.Listener {
    // Each kept path point is flown for this long, pushing the stick by PATH_GAIN its way.
    private static final long PATH_STEP_MS = 100;
    private static final float PATH_GAIN = 0.25f;
    /**
     * A point is kept only after the finger has moved 2% of the overlay's width from the last one,
     * e.g. 25.6 px on a 1280-wide overlay.
     */
    private static final float PATH_MIN_STEP = 0.02f;

    public enum ViewType {elxCtrlViewTypeNor, elxCtrlViewTypeFld}

    public interface Callback {
        boolean onRecordBtnClick(lxBasicView view, boolean state);

        void onSnapshotBtnClick(lxBasicView view);

        void onFilesBtnClick(lxBasicView view);

        void onEffectBtnClick(lxBasicView view);

        void onBackBtnClick(lxBasicView view);

        void onMirrorBtnClick(lxBasicView view, boolean state);

        void onLockBtnClick(lxBasicView view, boolean state);

        void onVrBtnClick(lxBasicView view, boolean state);

        boolean onSpeakerBtnClick(boolean isHolding);

        void onScaleChange(lxBasicView view, float f);
    }

    /**
     * Null before setCallback and after release; widgets still change then, but onBasicViewChange
     * passes nothing on.
     */
    private Callback callback = null;
    /**
     * Declared above the widgets so that its initialiser runs before top uses it; the order of the
     * top fields fixes their slots.
     */
    private int topCount = 0;
    private final lxBasicView exit = top("Exit", 1);
    private final lxBasicView onoff = top("On/Off", 2);
    /**
     * Three states, 0..2, returned as is by getSpeedBtnState.
     */
    private final lxBasicView speed = top("Speed", 3);
    private final lxBasicView headless = top("Headless", 2);
    private final lxBasicView light = top("Light", 2);
    private final lxBasicView gesture = top("Gesture", 2);
    private final lxBasicView hand = top("Hand", 2);
    private final lxBasicView path = top("Path", 2);
    private final lxBasicView gyro = top("Gyro", 2);
    private final lxBasicView lock = top("Lock", 2);
    private final lxBasicView mirror = top("Mirror", 2);
    private final lxBasicView swCam = top("Cam", 2);
    private final lxBasicView vr = top("VR", 2);
    private final lxBasicView rec = add("Rec", lxBasicView.TAP, 2, 12, 88, 88, 56);
    private final lxBasicView photo = add("Photo", lxBasicView.TAP, 1, 109, 88, 88, 56);
    private final lxBasicView files = add("Files", lxBasicView.TAP, 1, 206, 88, 88, 56);
    private final lxBasicView effect = add("Effect", lxBasicView.TAP, 1, 303, 88, 88, 56);
    private final lxBasicView mic = add("Mic", lxBasicView.HOLD, 2, 400, 88, 88, 56);
    /**
     * Its x, 0..1, maps to zoom 1.0..5.9.
     */
    private final lxBasicView zoom = add("Zoom", lxBasicView.HBAR, 1, 868, 88, 400, 56);
    private final lxBasicView up = add("Up", lxBasicView.PRESS, 1, 450, 420, 120, 88);
    private final lxBasicView down = add("Down", lxBasicView.PRESS, 1, 580, 420, 120, 88);
    private final lxBasicView stop = add("Stop", lxBasicView.PRESS, 1, 710, 420, 120, 88);
    private final lxBasicView back = add("Back", lxBasicView.PRESS, 1, 450, 520, 120, 88);
    private final lxBasicView gyroCheck = add("Calib", lxBasicView.PRESS, 1, 580, 520, 120, 88);
    private final lxBasicView roll = add("Roll", lxBasicView.TAP, 2, 710, 520, 120, 88);
    /**
     * Two 300x300 sticks; tr's y is the throttle, which does not spring back.
     */
    private final lxBasicView tr = add("Tr", lxBasicView.PAD, 1, 72, 330, 300, 300);
    private final lxBasicView ea = add("Ea", lxBasicView.PAD, 1, 908, 330, 300, 300);
    private final lxBasicView tTrim = add("T", lxBasicView.VBAR, 1, 16, 330, 44, 300);
    private final lxBasicView rTrim = add("R", lxBasicView.HBAR, 1, 72, 644, 300, 48);
    private final lxBasicView aTrim = add("A", lxBasicView.HBAR, 1, 908, 644, 300, 48);
    private final lxBasicView eTrim = add("E", lxBasicView.VBAR, 1, 1220, 330, 44, 300);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The line being drawn or flown (x, y pairs in pixels); flown from flightMs once the finger
    // lifts (flightMs 0 while drawing or idle).
    private volatile float[] pathPts = new float[0];
    private volatile long flightMs = 0;
    /**
     * Direction of the last armed flip, and when it happened; getXyRollFlag reports it for
     * PRESS_MS.
     */
    private volatile int rollFlag = 0;
    private volatile long rollMs = 0;

    public lxCtrlView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; the path line needs it.
        setWillNotDraw(false);
        linePaint.setColor(0xFFFFD000);
        linePaint.setStrokeWidth(6);
        // Starts with the FLD-only controls hidden.
        setViewType(ViewType.elxCtrlViewTypeNor);
        // Puts the zoom slider at the scale-1 end.
        updateScale(1f, 0);
    }

    private lxBasicView add(String word, int kind, int states, float x, float y, float w, float h) {
        lxBasicView v = new lxBasicView(getContext(), this, word, kind, states, x, y, w, h);
        addView(v);
        return v;
    }

    private lxBasicView top(String word, int states) {
        // Slot n sits at x = 12 + 97n; e.g. VR, the 13th, spans 1176 to 1264 of the 1280 design
        // width.
        return add(word, lxBasicView.TAP, states, 12 + 97 * topCount++, 12, 88, 64);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The given bounds are not used; each child takes its frame scaled to this view's current
        // size.
        lxBasicView.layoutChildren(this);
    }

    @Override
    public void onBasicViewChange(lxBasicView v, int action) {
        if (callback == null)
            return;
        // For rec this is the state tap has already toggled.
        boolean on = v.state == 1;
        if (v == tr || v == ea) {
            // Offsets from the centre, each in -0.5..0.5.
            float dx = v.x - 0.5f;
            float dy = v.y - 0.5f;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Yaw and the right stick spring back; throttle stays.
                v.setXY(0.5f, v == tr ? v.y : 0.5f);
            } else if (v == ea && roll.state == 1 && Math.max(Math.abs(dx), Math.abs(dy)) > 0.3f) {
                // The armed flip takes the push's direction, then disarms.
                rollFlag = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : -1) : (dy > 0 ? 2 : -2);
                rollMs = System.currentTimeMillis();
                roll.state = 0;
                roll.invalidate();
            }
        } else if (v == zoom) {
            // e.g. x 0.5 gives 1 + 2.45 = 3.45.
            callback.onScaleChange(v, 1f + zoom.x * 4.9f);
        } else if (v == rec) {
            // The callback decides: if it returns false, the button goes back to off even after
            // the tap turned it on.
            rec.state = callback.onRecordBtnClick(v, on) ? 1 : 0;
            if (rec.state == 0)
                rec.setContentDescription("Rec");
        } else if (v == mic) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Down asks the callback, which may refuse; up or cancel stops only a granted
                // hold.
                mic.state = callback.onSpeakerBtnClick(true) ? 1 : 0;
            } else if (on) {
                mic.state = 0;
                callback.onSpeakerBtnClick(false);
            }
        } else if (v == photo) {
            callback.onSnapshotBtnClick(v);
        } else if (v == files) {
            callback.onFilesBtnClick(v);
        } else if (v == effect) {
            callback.onEffectBtnClick(v);
        } else if (v == exit) {
            callback.onBackBtnClick(v);
        } else if (v == mirror) {
            callback.onMirrorBtnClick(v, on);
        } else if (v == lock) {
            callback.onLockBtnClick(v, on);
        } else if (v == vr) {
            callback.onVrBtnClick(v, on);
        } else if (v == gyro && !on) {
            // Turning gyro off recentres the right stick, since setGyroPercent stops moving it.
            ea.setXY(0.5f, 0.5f);
        } else if (v == path && !on) {
            // Turning path mode off drops the line and stops any flight on it.
            pathPts = new float[0];
            invalidate();
        }
    }

    // Free-area touches draw the path while path mode is on; otherwise they pass to the views
    // below (the video view's pinch zoom).
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (path.state == 0)
            return false;
        float[] p = pathPts;
        int n = p.length;
        float x = e.getX();
        float y = e.getY();
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            // A new line begins and any flight in progress stops.
            flightMs = 0;
            pathPts = new float[]{x, y};
        } else if (a == MotionEvent.ACTION_UP) {
            flightMs = System.currentTimeMillis();
            // One redraw is posted for when every kept point's step has passed, e.g. 10 points
            // gives 500 ms, which erases the flown line.
            postInvalidateDelayed(PATH_STEP_MS * n / 2);
        } else if (n > 0 && Math.hypot(x - p[n - 2], y - p[n - 1]) >= PATH_MIN_STEP * getWidth()) {
            // A copy is filled and then published, so readers never see a half-written array.
            float[] q = Arrays.copyOf(p, n + 2);
            q[n] = x;
            q[n + 1] = y;
            pathPts = q;
        }
        invalidate();
        return true;
    }

    // The offset of the segment being flown on one axis (0 x, 1 y, y up), 0 when none.
    private float pathPercent(int axis) {
        float[] p = pathPts;
        long t = flightMs;
        if (t == 0)
            return 0f;
        // One point per step: e.g. 250 ms after release gives i=4, the segment from point 2 to
        // point 3.
        int i = 2 * (int) ((System.currentTimeMillis() - t) / PATH_STEP_MS);
        // Past the last segment it returns 0, which ends the flight.
        if (i + 3 >= p.length)
            return 0f;
        float dx = p[i + 2] - p[i];
        float dy = p[i + 3] - p[i + 1];
        // The segment's unit direction times the gain, so each axis lies in -0.25..0.25 whatever
        // the length; y is negated because screen y grows downward, e.g. dx 30, dy -40 gives x
        // 0.15, y 0.2.
        return (axis == 0 ? dx : -dy) * PATH_GAIN / (float) Math.hypot(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] p = pathPts;
        // Uses the same index as pathPercent, so segments already flown are no longer drawn.
        int done = flightMs == 0 ? 0 : 2 * (int) ((System.currentTimeMillis() - flightMs) / PATH_STEP_MS);
        for (int i = done; i + 3 < p.length; i += 2) {
            canvas.drawLine(p[i], p[i + 1], p[i + 2], p[i + 3], linePaint);
        }
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    // The FLD type shows the controls only that protocol carries: speed, headlight, hand flow.
    public void setViewType(ViewType type) {
        int vis = type == ViewType.elxCtrlViewTypeFld ? VISIBLE : GONE;
        speed.setVisibility(vis);
        light.setVisibility(vis);
        hand.setVisibility(vis);
    }

    public void resetState(boolean b) {
        // Recentres every stick and trim, clears press times, disarms the flip and drops the path.
        tr.setXY(0.5f, 0.5f);
        ea.setXY(0.5f, 0.5f);
        tTrim.setXY(0.5f, 0.5f);
        rTrim.setXY(0.5f, 0.5f);
        aTrim.setXY(0.5f, 0.5f);
        eTrim.setXY(0.5f, 0.5f);
        for (lxBasicView v : new lxBasicView[]{up, down, stop, back, gyroCheck}) {
            // A pressMs of 0 makes isOn false at once.
            v.pressMs = 0;
            v.postInvalidate();
        }
        roll.state = 0;
        rollMs = 0;
        flightMs = 0;
        pathPts = new float[0];
        invalidate();
    }

    public void release() {
        callback = null;
        // Stops any path flight, so the path getters return 0.
        flightMs = 0;
    }

    /**
     * The stick and trim getters return 0..1 with 0.5 the centre; y is 1 at the top.
     */
    public float getTrSliderXpercent() {
        return tr.x;
    }

    public float getTrSliderYpercent() {
        return tr.y;
    }

    public float getEaSliderXpercent() {
        return ea.x;
    }

    public float getEaSliderYpercent() {
        return ea.y;
    }

    public float getPathPercentX() {
        return pathPercent(0);
    }

    public float getPathPercentY() {
        return pathPercent(1);
    }

    public float getTTuningVpercent() {
        return tTrim.y;
    }

    public float getRTuningVpercent() {
        return rTrim.x;
    }

    public float getATuningVpercent() {
        return aTrim.x;
    }

    public float getETuningVpercent() {
        return eTrim.y;
    }

    public boolean getOnoffBtnState() {
        return onoff.isOn();
    }

    public void setOnoffBtnState(boolean b) {
        onoff.state = b ? 1 : 0;
        onoff.invalidate();
    }

    public boolean getUpBtnState() {
        return up.isOn();
    }

    public void setUpBtnState(boolean b) {
        if (b)
            up.press();
    }

    public boolean getDownBtnState() {
        return down.isOn();
    }

    public void setDownBtnState(boolean b) {
        if (b)
            down.press();
    }

    public boolean getStopBtnState() {
        return stop.isOn();
    }

    public boolean getRollBtnState() {
        return roll.isOn();
    }

    public boolean getBackBtnState() {
        return back.isOn();
    }

    public boolean getHeadlessBtnState() {
        return headless.isOn();
    }

    public boolean getGyoCheckBtnState() {
        return gyroCheck.isOn();
    }

    public boolean getGyoBtnState() {
        return gyro.isOn();
    }

    public boolean getHlBtnState() {
        return light.isOn();
    }

    public boolean getHandFlowState() {
        return hand.isOn();
    }

    public boolean getGestureBtnState() {
        return gesture.isOn();
    }

    public int getSpeedBtnState() {
        return speed.state;
    }

    // -1/1 a flip left/right, -2/2 back/forward, for PRESS_MS after the armed push; else 0.
    public int getXyRollFlag() {
        // e.g. a flip set at time t reads as its direction at t+200 ms and as 0 at t+350 ms.
        return System.currentTimeMillis() - rollMs < lxBasicView.PRESS_MS ? rollFlag : 0;
    }

    public boolean getMirrorBtnState() {
        return mirror.isOn();
    }

    public boolean getMirrorState(boolean isSmallFrame) {
        return mirror.isOn();
    }

    public boolean getSwCamBtnState() {
        return swCam.isOn();
    }

    public boolean getRecordBtnState() {
        return rec.isOn();
    }

    // A different state acts as a tap on the record button.
    public void setRecordBtnState(boolean b) {
        if (b != rec.isOn())
            rec.tap();
    }

    public void setRecordText(String s) {
        // Only while on; the label is reset once the callback turns recording off.
        if (rec.isOn()) {
            rec.setContentDescription(s);
            rec.invalidate();
        }
    }

    public void setSpkerBtnState(boolean b) {
        mic.state = b ? 1 : 0;
        mic.invalidate();
    }

    public void setSplitState(boolean b) {
        vr.state = b ? 1 : 0;
        vr.invalidate();
    }

    // Moves the zoom slider to the video's scale (1.0..5.9) without calling back.
    public void updateScale(float scale, int i) {
        // The inverse of the onScaleChange mapping, e.g. 3.45 gives 0.5; setXY limits the value,
        // so scales outside 1..5.9 pin the slider at an end, and no listener is called.
        zoom.setXY((scale - 1f) / 4.9f, 0.5f);
    }

    // x, y in 0..100 move the right stick while the gyro button is on.
    public void setGyroPercent(float x, float y) {
        // e.g. 25, 80 gives x 0.25, y 0.8; values outside 0..100 are limited by setXY.
        if (gyro.isOn())
            ea.setXY(x / 100f, y / 100f);
    }
}
