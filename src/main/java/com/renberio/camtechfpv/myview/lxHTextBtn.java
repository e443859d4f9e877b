/*
 * Stacks a text over an image in one frame and switches both to their pressed look while a touch
 * lasts. Callers build it with create, which also adds it to a parent, and can size it with
 * setImgScl and setTextSizeScl. onLayout shrinks both children to the same centred box, and
 * onSizeChanged sets the text size from the height. A tap goes through the frame's own click
 * handling to the ClickListener.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An image button with a word on it; the second picture and text colour show while pressed.
 */
public class lxHTextBtn extends FrameLayout {
    public ClickListener clickListener = null;
    public final ImageView imageView;
    public final TextView textView;
    private final int norRes;
    private final int selRes;
    private final int norColor;
    private final int selColor;
    /**
     * With 1 the picture fills the button; with 0.5 a quarter of the width and of the height is
     * left on each side.
     */
    private float imgScl = 1f;
    /**
     * The text height in px is this share of the button's height, 0.3 by default.
     */
    private float textSizeScl = 0.3f;

    public interface ClickListener {
        void onBtnClick(lxHTextBtn hbtn);
    }

    private lxHTextBtn(Context context, int nor, int sel, String text, int textColor, int selTextColor) {
        super(context);
        norRes = nor;
        selRes = sel;
        norColor = textColor;
        selColor = selTextColor;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(nor);
        addView(imageView);
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The listener is attached to the frame, so a tap anywhere on the button counts, and it
        // fires once the touch ends inside the button.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onBtnClick(lxHTextBtn.this);
            }
        });
    }

    /**
     * Adds a new button to parent; textColor and selTextColor are the word's colours at rest and
     * while pressed.
     */
    public static lxHTextBtn create(Context context, FrameLayout parent, int nor, int sel, String text,
                                    int textColor, int selTextColor) {
        lxHTextBtn btn = new lxHTextBtn(context, nor, sel, text, textColor, selTextColor);
        parent.addView(btn);
        return btn;
    }

    /**
     * The picture's share of the button's size, centred; the word stands on the picture.
     */
    public void setImgScl(float f) {
        imgScl = f;
        requestLayout();
    }

    /**
     * The word's size as a share of the button's height.
     */
    public void setTextSizeScl(float f) {
        textSizeScl = f;
        requestLayout();
    }

    /**
     * -1 puts the word at the start, 1 at the end, anything else in the middle.
     */
    public void setGy(int gy) {
        textView.setGravity(Gravity.CENTER_VERTICAL | (gy < 0 ? Gravity.START : (gy > 0 ? Gravity.END : Gravity.CENTER_HORIZONTAL)));
    }

    public void setInsets(float left, float top, float right, float bottom) {
        textView.setPadding((int) left, (int) top, (int) right, (int) bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text size follows the height in pixels; for example, a button 100 px high with the
        // default 0.3 gets 30 px text.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textSizeScl);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The frame's normal layout runs first, and the lines below then override the bounds of
        // both children.
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        int h = bottom - top;
        // The margins keep the box centred: imgScl 0.5 on a 200 x 100 button gives l 50 and t 25,
        // so the box spans 50..150 across and 25..75 down.
        int l = (int) (w * (1 - imgScl) / 2);
        int t = (int) (h * (1 - imgScl) / 2);
        imageView.layout(l, t, w - l, h - t);
        textView.layout(l, t, w - l, h - t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Shows the pressed look on down and the normal look on up or cancel; the event then goes
        // on to the frame, so the click still fires.
        if (action == MotionEvent.ACTION_DOWN) {
            imageView.setImageResource(selRes);
            textView.setTextColor(selColor);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            imageView.setImageResource(norRes);
            textView.setTextColor(norColor);
        }
        return super.onTouchEvent(event);
    }
}
