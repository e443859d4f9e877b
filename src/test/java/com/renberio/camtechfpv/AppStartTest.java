/*
 * Checks that two activities start from launcher intents under Robolectric and come up in their
 * expected state. The control screen is checked for the idle colour of its video view, its default
 * frame size, the order of its overlay children, its hidden debug widgets, and a running flag that
 * the end of the lifecycle clears. The help screen is checked for its three button labels and for
 * a back button that sits in mainView and finishes the activity.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import com.briviLio.lxEglView;
import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.actOther.ActVideoHelp;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;
import com.renberio.camtechfpv.lxCtrlView.lxMvView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static Intent launcher(Class<?> cls) {
        // The package name is given explicitly, so the intent resolves to the manifest entry of
        // cls just as a launcher entry would.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lcfld.s2fpv", cls.getName());
    }

    @Test
    public void controlScreenOpensFromLauncherAndStopsItsLoop() throws Exception {
        ActivityController<NewControlActivity> c = Robolectric.buildActivity(NewControlActivity.class,
                launcher(NewControlActivity.class)).setup();
        NewControlActivity a = c.get();
        lxEglView egl = a.findViewById(R.id.sView);
        // Laying the view out at 1280x720 gives draw a known size. With no camera connected, its
        // centre must show the fill colour 0xFF142846.
        egl.layout(0, 0, 1280, 720);
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        egl.draw(new Canvas(shot));
        assertEquals(0xFF142846, shot.getPixel(640, 360));
        // frameSize is read by reflection and starts at 640x360 before any frame arrives.
        PointF size = ReflectionHelpers.getField(a, "frameSize");
        assertEquals(new PointF(640, 360), size);
        FrameLayout ctrl = a.findViewById(R.id.ctrlView);
        assertTrue(ctrl.getChildAt(0) instanceof lxCtrlView);
        View panel = ctrl.getChildAt(1);
        assertTrue(panel instanceof lxMvView);
        // The lxMvView panel starts at x = 1280, which is beyond the 1280-pixel width used above.
        assertEquals(1280, ((FrameLayout.LayoutParams) panel.getLayoutParams()).leftMargin);
        for (int id : new int[]{R.id.debugtexts, R.id.debugtext, R.id.testBtn, R.id.timeBtn, R.id.setQRtestView, R.id.VLCSldier})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        assertTrue(ReflectionHelpers.<Boolean>getField(a, "running"));
        // Pausing, stopping and destroying the activity must clear running, so the activity's loop
        // ends with its lifecycle.
        c.pause().stop().destroy();
        assertFalse(ReflectionHelpers.<Boolean>getField(a, "running"));
    }

    @Test
    public void helpScreenOpensFromItsLauncherEntry() {
        ActVideoHelp a = Robolectric.buildActivity(ActVideoHelp.class, launcher(ActVideoHelp.class)).setup().get();
        assertEquals(a.getString(R.string.VideoHelpBtn1), a.video1Button.textView.getText().toString());
        assertEquals(a.getString(R.string.VideoHelpBtn2), a.video2Button.textView.getText().toString());
        assertEquals(a.getString(R.string.VideoHelpBtn3), a.video3Button.textView.getText().toString());
        // backButton must be a direct child of mainView, and clicking it must finish the activity.
        assertEquals(a.mainView, a.backButton.getParent());
        a.backButton.performClick();
        assertTrue(a.isFinishing());
    }
}
