/*
 * Each widget keeps its state, stick position and press time in volatile fields that the owning
 * overlay reads from other threads. Touches change those fields in onTouchEvent and report to the
 * Listener, while press, tap and setXY let code drive the widget the same way. layoutChildren
 * positions every widget of a group from its design frame, and onDraw picks the colour from the
 * state.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renberio.camtechfpv.MyApplication;

// A control widget: a rounded shape with a word (also its content description), a colour per
// state. TAP cycles its state through `states` on release, PRESS is on for PRESS_MS after a tap,
// HOLD reports press and release, PAD is a stick (x, y in 0..1, y up), HBAR/VBAR a one-axis slider.
public class lxBasicView extends View {
    static final int TAP = 0, PRESS = 1, HOLD = 2, PAD = 3, HBAR = 4, VBAR = 5;
    static final long PRESS_MS = 300;
    /**
     * The colour index is the state: 0 grey, 1 green, 2 orange, so a widget may have at most three
     * states.
     */
    private static final int[] COLORS = {0x99505050, 0xCC2E9E4A, 0xCCD0781E};

    interface Listener {
        void onBasicViewChange(lxBasicView v, int action);
    }

    private final int kind;
    private final int states;
    private final RectF frame;
    private final Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs from 0 to states-1; tap cycles it.
     */
    volatile int state = 0;
    /**
     * Stick or slider position as fractions 0..1, with 0.5 the centre.
     */
    volatile float x = 0.5f;
    volatile float y = 0.5f;
    /**
     * Time of the last press in ms; 0 means never, so isOn is false.
     */
    volatile long pressMs = 0;

    // frame is in design pixels of MyApplication.designWidth x designHeight.
    lxBasicView(Context context, Listener l, String word, int kind, int states, float fx, float fy, float fw, float fh) {
        super(context);
        listener = l;
        this.kind = kind;
        this.states = states;
        frame = new RectF(fx, fy, fx + fw, fy + fh);
        setContentDescription(word);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setShadowLayer(3, 1, 1, 0xFF000000);
    }

    // Places each child (all lxBasicViews) at its frame scaled to the group's size.
    static void layoutChildren(ViewGroup g) {
        // e.g. a 1920x1080 group gives 1.5 on both axes, so a frame at 12,88 of 88x56 lands at
        // 18,132 to 150,216.
        float sx = g.getWidth() / (float) MyApplication.designWidth;
        float sy = g.getHeight() / (float) MyApplication.designHeight;
        for (int i = 0; i < g.getChildCount(); i++) {
            // Every child must be an lxBasicView, or the cast throws.
            RectF f = ((lxBasicView) g.getChildAt(i)).frame;
            g.getChildAt(i).layout(Math.round(f.left * sx), Math.round(f.top * sy), Math.round(f.right * sx), Math.round(f.bottom * sy));
        }
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    boolean isOn() {
        // A PRESS widget is on for 300 ms after press; other kinds are on whenever state is
        // nonzero.
        return kind == PRESS ? System.currentTimeMillis() - pressMs < PRESS_MS : state != 0;
    }

    void press() {
        pressMs = System.currentTimeMillis();
        invalidate();
        // A second redraw after PRESS_MS brings back the off colour, since nothing else would
        // repaint it.
        postInvalidateDelayed(PRESS_MS);
    }

    void tap() {
        // e.g. with 3 states: 0, 1, 2, 0; with 1 state it stays 0, so a one-state button only
        // reports.
        state = (state + 1) % states;
        // Always reports ACTION_UP, including when code calls tap rather than a finger.
        listener.onBasicViewChange(this, MotionEvent.ACTION_UP);
        invalidate();
    }

    void setXY(float nx, float ny) {
        x = clamp(nx);
        y = clamp(ny);
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        boolean end = a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL;
        if (kind >= PAD) {
            if (!end) {
                // The touch becomes fractions of the view, with y flipped so the top is 1; HBAR
                // keeps its y and VBAR its x, and drags past the edge are limited to 0..1.
                setXY(kind == VBAR ? x : e.getX() / getWidth(), kind == HBAR ? y : 1 - e.getY() / getHeight());
            }
            // Every action is reported, including the final up after the last position.
            listener.onBasicViewChange(this, a);
        } else if (kind == HOLD && (end || a == MotionEvent.ACTION_DOWN)) {
            // HOLD reports only down, up and cancel, never moves.
            listener.onBasicViewChange(this, a);
        } else if (kind == PRESS && a == MotionEvent.ACTION_UP) {
            press();
        } else if (kind == TAP && a == MotionEvent.ACTION_UP) {
            tap();
        }
        invalidate();
        // Always consumes the event, so the later events of the gesture arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth();
        float h = getHeight();
        float m = Math.min(w, h);
        String word = String.valueOf(getContentDescription());
        // PRESS takes its colour from the press timer rather than from state.
        paint.setColor(COLORS[kind == PRESS ? (isOn() ? 1 : 0) : state]);
        c.drawRoundRect(0, 0, w, h, m * 0.2f, m * 0.2f, paint);
        if (kind >= PAD) {
            paint.setColor(kind == PAD ? 0xDDFFFFFF : 0x77FFFFFF);
            // The knob is drawn with y flipped back to screen direction.
            c.drawCircle(x * w, (1 - y) * h, m * (kind == PAD ? 0.15f : 0.4f), paint);
        }
        // Text size is limited by height and by width per letter, e.g. 88x56 with "Headless":
        // min(19.6, 1.6*88/8 = 17.6) = 17.6.
        float ts = Math.min(m * (kind == PAD ? 0.12f : 0.35f), 1.6f * w / Math.max(1, word.length()));
        textPaint.setTextSize(ts);
        // A PAD's word sits near its top; other kinds are centred roughly vertically.
        c.drawText(word, w / 2, kind == PAD ? ts * 1.3f : (h + ts * 0.7f) / 2, textPaint);
    }
}
