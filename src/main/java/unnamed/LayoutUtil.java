/*
 * Sizes and places a view inside a FrameLayout by giving it new top-left anchored layout params,
 * whose margins carry the x and y offset.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Places views in their FrameLayout by pixel position and size.
 */
public class LayoutUtil {
    public static void setFrame(double x, double y, double w, double h, View view) {
        if (view == null)
            return;
        // The casts truncate toward zero, so x = 10.9 gives a 10-pixel margin. Any layout params
        // the view had before are replaced.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) w, (int) h);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        view.setLayoutParams(lp);
    }
}
