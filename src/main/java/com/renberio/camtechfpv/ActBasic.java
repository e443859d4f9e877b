/*
 * Records the display size at creation in landscape terms: screenWidth takes the longer side and
 * screenHeight the shorter, whatever the current orientation, for subclasses to lay out with.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Base of the help screens: the screen size in landscape, the longer side as the width.
 */
public class ActBasic extends Activity {
    public int screenWidth = 0;
    public int screenHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
        screenHeight = Math.min(dm.widthPixels, dm.heightPixels);
    }
}
