/*
 * Checks the screen buttons. The lock button cycles the requested orientation from the current
 * display rotation and adds or removes the orientation helper as a sensor listener. The files
 * button starts FilesActivity, which lists photos and recordings newest first and leaves out
 * ".pic" files. Exit finishes the screen and tells the camera to stop video. System back also
 * finishes it, even with no camera link.
 */
package com.renberio.camtechfpv;

import static com.renberio.camtechfpv.PictureTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.widget.LinearLayout;

import com.briviLio.lxConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import unnamed.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void lockFilesAndExitButtons() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(64, 48, -1, -1, 0, 0, 0, 0)))) {
            NewControlActivity a = cam.open();
            SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
            Object helper = ReflectionHelpers.getField(a, "orientationHelper");
            // At ROTATION_270 the first lock click asks for reverse landscape and registers the
            // helper; the next click unlocks to user landscape and unregisters it.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
            click(a, 929, 44);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.getRequestedOrientation());
            assertTrue(shadowOf(sm).hasListener((SensorEventListener) helper));
            click(a, 929, 44);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, a.getRequestedOrientation());
            assertFalse(shadowOf(sm).hasListener((SensorEventListener) helper));
            // The rotation is read again on each lock, so ROTATION_90 locks plain landscape.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            click(a, 929, 44);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

            click(a, 250, 116);
            Intent files = shadowOf(a).getNextStartedActivity();
            File pic = new File(FileUtil.getAlbumDir(a, lxConfig.ePhotoFolder), "a.jpg");
            File rec = new File(FileUtil.getAlbumDir(a, lxConfig.eRecordFolder), "b.mp4");
            // The ".pic" file beside the video is made too, and the count of 2 shows that it is
            // not listed.
            for (File f : new File[]{pic, rec, new File(rec + ".pic")}) {
                f.getParentFile().mkdirs();
                assertTrue(f.createNewFile());
            }
            // Modification times are in ms: the photo at 2000 s is newer than the video at 1000 s,
            // so it is listed first.
            pic.setLastModified(2000_000);
            rec.setLastModified(1000_000);
            FilesActivity fa = Robolectric.buildActivity(FilesActivity.class, files).setup().get();
            assertEquals(2, fa.listView.getCount());
            assertEquals(lxConfig.ePhotoFolder + "/a.jpg", fa.listView.getItemAtPosition(0));
            assertEquals(lxConfig.eRecordFolder + "/b.mp4", fa.listView.getItemAtPosition(1));
            // The list is read when the activity is set up, so a new one is built to see the
            // video, now the newest, move to the top.
            rec.setLastModified(3000_000);
            fa = Robolectric.buildActivity(FilesActivity.class, files).setup().get();
            assertEquals(lxConfig.eRecordFolder + "/b.mp4", fa.listView.getItemAtPosition(0));
            ((LinearLayout) fa.listView.getParent()).getChildAt(0).performClick();
            assertTrue(fa.isFinishing());

            click(a, 56, 44);
            assertTrue(a.isFinishing());
            // Leaving sends "video off" to the camera before the link closes.
            Cam.waitFor(() -> cam.printed().contains("video off"), 2000);
        }
    }

    @Test
    public void systemBackFinishesTheFlyingScreen() {
        // Built without Cam, so back must finish the screen even with no link.
        ActivityController<NewControlActivity> c = Robolectric.buildActivity(NewControlActivity.class).setup();
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }
}
