/*
 * Runs one translation animation on a view, moving both axes at the same time.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;

public class AnimUtil {
    /**
     * Moves the view by its translation, relative to where it stands now, so its touch area
     * follows it.
     */
    public static void translate(float fromX, float toX, float fromY, float toY, long ms, View view,
                                 TimeInterpolator interpolator, Animator.AnimatorListener listener) {
        // The offsets are added to the current translation: with translationX 30, fromX 0 and toX
        // 100, the view slides from 30 to 130.
        float x = view.getTranslationX();
        float y = view.getTranslationY();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, x + fromX, x + toX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, y + fromY, y + toY));
        set.setDuration(ms);
        // With no interpolator, the set keeps its default timing.
        if (interpolator != null)
            set.setInterpolator(interpolator);
        if (listener != null)
            set.addListener(listener);
        set.start();
    }
}
