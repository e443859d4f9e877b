/*
 * Checks photo taking and video recording from a 320x240 frame whose left half is red and right
 * half blue, sampling saved pictures at (160,240) and (480,240) to see both halves. MediaCodec is
 * shadowed: every encoder input surface paints into one shared 640x480 bitmap, each size an
 * encoder is made at is appended to made, and any size other than ok is refused. This lets the
 * tests drive the recording size fallback and read back what was drawn. Helpers list the photo
 * album, press a named ctrlView button with a down and an up, and start recording by waiting for
 * getRecState() to reach 2.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.briviLio.lxEglView;
import com.lcfld.s2fpv.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import unnamed.FileUtil;
import unnamed.FpvManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoRecordTest.Encoder.class)
public class PhotoRecordTest {
    // Sizes the encoder was made at; it takes only ok (any when null).
    static String made;
    /**
     * Both fields are static and outlive a test, so red() resets them; "none" matches no size and
     * so refuses every one.
     */
    static String ok;

    // Its input surface draws into frame.
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        /**
         * Shared by every surface and every test; the recording test erases it to prove that new
         * frames keep arriving.
         */
        static final Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

        @Implementation
        protected Surface createInputSurface() {
            MediaFormat f = getInputFormat();
            String size = f.getInteger(MediaFormat.KEY_WIDTH) + "x" + f.getInteger(MediaFormat.KEY_HEIGHT);
            // The size is logged before the check, so refused attempts show in made as well as the
            // accepted one.
            made += size + " ";
            // Throwing here is how a size is refused, and each refused size makes the app try the
            // next one.
            if (ok != null && !ok.equals(size))
                throw new IllegalArgumentException(size);
            // lockHardwareCanvas always draws into frame, and unlockCanvasAndPost is empty because
            // frame already holds the picture.
            return new Surface() {
                @Override
                public Canvas lockHardwareCanvas() {
                    return new Canvas(frame);
                }

                @Override
                public void unlockCanvasAndPost(Canvas c) {
                }
            };
        }
    }

    static Cam red(String... opts) throws Exception {
        made = "";
        ok = null;
        // The second colour fills the rectangle x .5 to 1 over the full height, so the right half
        // is blue and the left red.
        return new Cam(Cam.folder(Cam.image(320, 240, Color.RED, Color.BLUE, 0.5f, 0, 1, 1)), opts);
    }

    static File[] photos(NewControlActivity a) {
        File[] f = new File(FileUtil.getAlbumDir(a, "S2 FPV PIC")).listFiles();
        // listFiles gives null when the album folder does not exist yet, which is mapped to an
        // empty array.
        return f == null ? new File[0] : f;
    }

    static void tap(NewControlActivity a, String name) {
        View v = getField(getField(a, "ctrlView"), name);
        // (5,5) lies inside the button, and the down must come before the up for it to count as a
        // press.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static lxEglView rec(NewControlActivity a) {
        lxEglView v = a.findViewById(R.id.sView);
        tap(a, "rec");
        // 2 is the state the tests treat as recording; stopping brings it back to 0.
        Cam.waitFor(() -> v.getRecState() == 2, 2000);
        return v;
    }

    static boolean near(int c, int want) {
        // Only the red and blue channels are summed, since the test frames use just those two
        // colours; a summed difference under 60 counts as a match.
        return Math.abs(Color.red(c) - Color.red(want)) + Math.abs(Color.blue(c) - Color.blue(want)) < 60;
    }

    @Test
    public void snapshotSavesTheShownPicture() throws Exception {
        try (Cam cam = red("photo=640x480")) {
            NewControlActivity a = cam.open();
            // Taking the photo needs a shown frame, so the test waits for lastFrame first.
            Cam.waitFor(() -> getField(a, "lastFrame") != null, 3000);
            tap(a, "photo");
            assertTrue(photos(a)[0].getName().matches("\\d{8}_\\d{6}_\\d{3}\\.jpg"));
            Bitmap b = BitmapFactory.decodeFile(photos(a)[0].getPath());
            // The saved picture is 640x480 under photo=640x480 even though the frame is 320x240.
            assertEquals("640x480", b.getWidth() + "x" + b.getHeight());
            assertTrue(near(b.getPixel(160, 240), Color.RED) && near(b.getPixel(480, 240), Color.BLUE));
            assertTrue(shadowOf(MyApplication.soundPool).wasResourcePlayed(R.raw.snd_photo));
            assertEquals(a.getString(R.string.snapshot), ShadowToast.getTextOfLatestToast());
            Cam.waitFor(() -> cam.printed().contains("\"pic\":1"), 2000);
            // Once the link is down, a photo is refused with the plsConnect toast and no second
            // file is written.
            cam.cam.close();
            Cam.waitFor(() -> !FpvManager.getInstance().isConnected(), 4000);
            tap(a, "photo");
            assertEquals(a.getString(R.string.plsConnect), ShadowToast.getTextOfLatestToast());
            assertEquals(1, photos(a).length);
        }
    }

    @Test
    public void cameraReportsTakeOnePhotoEach() throws Exception {
        try (Cam cam = red()) {
            NewControlActivity a = cam.open();
            for (String l : new String[]{"pic", "srl 00 71", "srl 00 66 05 00 00 02"}) {
                // n is fixed before typing, so each line must add exactly one photo.
                int n = photos(a).length + 1;
                cam.cam.type(l);
                Cam.waitFor(() -> photos(a).length == n, 2000);
            }
            // After "srl 01" the same report adds no photo, so the count stays at 3.
            cam.cam.type("srl 01");
            cam.cam.type("srl 00 66 05 00 00 02");
            Cam.idle(300);
            assertEquals(3, photos(a).length);
        }
    }

    @Test
    public void recordButtonRecordsFallsBackAndStops() throws Exception {
        try (Cam cam = red("video=640x480")) {
            NewControlActivity a = cam.open();
            lxEglView v = rec(a);
            String path = getField(a, "videoPath");
            // The file must exist as soon as recording starts, named by timestamp under S2 FPV
            // REC.
            assertTrue(path.matches(".*/S2 FPV REC/\\d{8}_\\d{6}_\\d{3}\\.mp4") && new File(path).exists());
            assertTrue(shadowOf(MyApplication.soundPool).wasResourcePlayed(R.raw.snd_rec_start));
            Cam.waitFor(() -> cam.printed().contains("\"rec\":1"), 2000);
            View btn = getField(getField(a, "ctrlView"), "rec");
            // The button's description shows the elapsed time as mm:ss, checked here within the
            // first ten seconds.
            Cam.waitFor(() -> btn.getContentDescription().toString().matches("00:0[0-9]"), 2000);
            Encoder.frame.eraseColor(0);
            Cam.waitFor(() -> near(Encoder.frame.getPixel(480, 240), Color.BLUE), 2000);
            tap(a, "rec");
            assertEquals(0, v.getRecState());
            assertTrue(shadowOf(MyApplication.soundPool).wasResourcePlayed(R.raw.snd_rec_stop));
            // Stopping adds the video to the content resolver under its file name.
            assertEquals(new File(path).getName(), shadowOf(a.getContentResolver()).getInsertStatements().get(0)
                    .getContentValues().get("_display_name"));
            assertNull(getField(a, "videoPath"));
            // From here on only 1920x1080 is taken.
            ok = "1920x1080";
            rec(a);
            // The first recording made 640x480 once; the second tries 640x480 again, then falls
            // down the list until 1920x1080 is accepted.
            assertEquals("640x480 640x480 4096x2160 3840x2160 2560x1440 1920x1080 ", made);
            // A picture saved next to the video with the ".pic" suffix is read back to check its
            // width.
            assertEquals(853, BitmapFactory.decodeFile(getField(a, "videoPath") + ".pic").getWidth());
            tap(a, "rec");
            ok = "none";
            made = "";
            tap(a, "rec");
            // With every size refused, the list runs after 640x480 from 4096x2160 down to 1280x720
            // and then gives up.
            assertEquals("640x480 4096x2160 3840x2160 2560x1440 1920x1080 1280x720 ", made);
            assertEquals("Error!", ShadowToast.getTextOfLatestToast());
            // The failure shows the "Error!" toast and turns the record button back off.
            assertEquals(0, (int) getField(btn, "state"));
        }
    }

    @Test
    public void cameraAndLeavingToggleRecording() throws Exception {
        try (Cam cam = red()) {
            NewControlActivity a = cam.open();
            lxEglView v = a.findViewById(R.id.sView);
            // All but the remote's let-go (00 00) toggle recording.
            for (String l : "rec 1,rec 0,srl 00 72,srl 00 72,srl 00 66 05 00 00 04,srl 00 66 05 00 00 00,srl 00 66 05 00 00 04".split(",")) {
                int want = v.getRecState() == 0 ? 2 : 0;
                cam.cam.type(l);
                if (!l.endsWith("00 00"))
                    Cam.waitFor(() -> v.getRecState() == want, 2000);
            }
            rec(a);
            int from = cam.printed().length();
            cam.ctl.pause();
            assertEquals(0, v.getRecState());
            // the camera is told before the link closes
            Cam.waitFor(() -> cam.printed().substring(from).matches("(?s).*\"rec\":0.*video off.*"), 2000);
            cam.ctl.resume();
            Cam.waitFor(() -> FpvManager.getInstance().isConnected(), 3000);
            rec(a);
            tap(a, "files");
            assertEquals(0, v.getRecState());
            rec(a);
            cam.cam.close();
            Cam.waitFor(() -> v.getRecState() == 0, 4000);
            cam.start();
            Cam.waitFor(() -> FpvManager.getInstance().isConnected(), 3000);
            rec(a);
            tap(a, "exit");
            assertEquals(0, v.getRecState());
        }
    }
}
