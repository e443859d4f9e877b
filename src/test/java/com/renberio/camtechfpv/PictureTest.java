/*
 * Checks what the preview shows by drawing sView into a fresh 1280x720 bitmap and sampling pixels,
 * using near from PhotoRecordTest. Mirror, pinch and slider zoom, VR split, the effects panel and
 * audio muxing are each driven through window touches or named ctrlView buttons. panel() opens the
 * effects panel and waits until mvView has slid to -1280 and ctrlView to 1280, the layout that the
 * click coordinates used in these tests rely on.
 */
package com.renberio.camtechfpv;

import static android.view.MotionEvent.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static com.renberio.camtechfpv.PhotoRecordTest.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.briviLio.lxEglView;
import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.lxCtrlView.lxMvView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.IntStream;

import host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    static Bitmap shot(NewControlActivity a) {
        // A new bitmap on each call means every at() samples the current frame rather than an
        // earlier one.
        Bitmap b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        a.findViewById(R.id.sView).draw(new Canvas(b));
        return b;
    }

    static boolean at(NewControlActivity a, int x, int y, int c) {
        return near(shot(a).getPixel(x, y), c);
    }

    static void touch(NewControlActivity a, int action, float... xy) {
        // Coordinates come in x,y pairs, one pair per pointer, and are given in window pixels.
        Phone.touch(a.getWindow().getDecorView(), action, xy);
    }

    static void click(NewControlActivity a, float x, float y) {
        touch(a, ACTION_DOWN, x, y);
        touch(a, ACTION_UP, x, y);
    }

    static lxMvView panel(NewControlActivity a) {
        lxMvView mv = getField(a, "mvView");
        tap(a, "effect");
        Cam.waitFor(() -> mv.getTranslationX() == -1280 && ((View) getField(a, "ctrlView")).getTranslationX() == 1280, 1000);
        return mv;
    }

    // Red top-left quarter on blue: where it shows with the mirror button off, then on.
    static void mirror(int w, String opt, int offX, int offY, int onX, int onY) throws Exception {
        // The picture is w by w*3/4, so 480 gives a 480x360 main frame and 320 a 320x240 small
        // one.
        try (Cam cam = new Cam(Cam.folder(Cam.image(w, w * 3 / 4, Color.BLUE, Color.RED, 0, 0, 0.5f, 0.5f)),
                opt, "flags=1", "flags2=2")) {
            NewControlActivity a = cam.open();
            // Blue at the mirror image of the red point across the width shows that the picture
            // has not been mirrored sideways yet.
            Cam.waitFor(() -> at(a, offX, offY, Color.RED) && at(a, 1280 - offX, offY, Color.BLUE), 3000);
            tap(a, "mirror");
            Cam.waitFor(() -> at(a, onX, onY, Color.RED), 3000);
        }
    }

    @Test
    public void mirrorButtonFlipsAgainstTheCamera() throws Exception {
        // With mirror=0, red starts top-left at (320,180) and, after the button, shows at
        // (960,540).
        mirror(480, "mirror=0", 320, 180, 960, 540);
        // the camera flips main frames sideways (flags), small ones upside down (flags2)
        mirror(480, "mirror=1", 960, 180, 320, 540);
        // The small frame is flipped upside down by the camera, so its red starts bottom-left at
        // (320,540).
        mirror(320, "mirror=1", 320, 540, 960, 180);
    }

    @Test
    public void pinchAndSliderZoomInStep() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.BLUE, Color.RED, 0.45f, 0.45f, 0.55f, 0.55f)))) {
            NewControlActivity a = cam.open();
            lxEglView v = a.findViewById(R.id.sView);
            // The red square spans .45 to .55, so at scale 1 the centre (640,360) is red and 740
            // is already blue.
            Cam.waitFor(() -> at(a, 640, 360, Color.RED) && at(a, 740, 360, Color.BLUE), 3000);
            touch(a, ACTION_DOWN, 540, 250);
            // The second finger is pointer index 1, shifted into the action's pointer-index bits.
            touch(a, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 540, 250, 740, 250);
            // The fingers go from 200 px apart to 400 px, so the scale doubles to 2.
            touch(a, ACTION_MOVE, 440, 250, 840, 250);
            assertEquals(2f, v.getScale(), 0.01f);
            View zoom = getField(getField(a, "ctrlView"), "zoom");
            // The slider maps scale 1..5.9 linearly onto 0..1, so scale 2 sits at (2-1)/4.9.
            assertEquals(1 / 4.9f, (float) getField(zoom, "x"), 0.01f);
            assertTrue(at(a, 740, 360, Color.RED));
            // 1280 px apart would be 6.4 times the starting 200 px, which is held at the 5.9
            // maximum.
            touch(a, ACTION_MOVE, 0, 250, 1280, 250);
            assertEquals(5.9f, v.getScale(), 0.01f);
            zoom.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, zoom.getWidth() / 2f, 5, 0));
            // A press at the slider's middle gives 1 + 0.5 * 4.9 = 3.45.
            assertEquals(3.45f, v.getScale(), 0.01f);
        }
    }

    @Test
    public void vrShowsThePictureTwice() throws Exception {
        try (Cam cam = red()) {
            NewControlActivity a = cam.open();
            Cam.waitFor(() -> at(a, 320, 360, Color.RED) && at(a, 960, 360, Color.BLUE), 3000);
            tap(a, "vr");
            // Samples at x = 160, 480, 800 and 1120; 160 and 800 are the left halves of each copy
            // and so are red.
            for (int x = 160; x < 1280; x += 320)
                assertTrue(at(a, x, 360, x % 640 == 160 ? Color.RED : Color.BLUE));
            lxMvView mv = panel(a);
            assertEquals(1, mv.getSplit());
            click(a, 870, 320);
            assertTrue(at(a, 800, 360, Color.BLUE));
            // The click at (1188,60) closes the panel and turns the vr button off.
            click(a, 1188, 60);
            assertEquals(0, (int) getField(getField(getField(a, "ctrlView"), "vr"), "state"));
        }
    }

    @Test
    public void effectsPanelSlidesRipplesAndRolls() throws Exception {
        try (Cam cam = red()) {
            NewControlActivity a = cam.open();
            lxEglView v = a.findViewById(R.id.sView);
            View mv = panel(a);
            click(a, 430, 320);
            Cam.waitFor(() -> (float) getField(v, "ripplePhase") >= 0.95f, 1000);
            // its red/blue edge waves
            Bitmap b = shot(a);
            // Column 615 is sampled at 24 rows from 15 to 705; blue in any of them means the edge
            // at 640 has waved left.
            assertTrue(IntStream.range(0, 24).anyMatch(i -> near(b.getPixel(615, i * 30 + 15), Color.BLUE)));
            click(a, 430, 320);
            click(a, 650, 320);
            long t = System.currentTimeMillis();
            Cam.waitFor(() -> (float) getField(v, "rotate") >= 10, 1000);
            // A rotation of 10 must take at least 225 ms to reach, so it is animated and not set
            // at once.
            assertTrue(System.currentTimeMillis() - t >= 225);
            click(a, 1188, 60);
            // Closing slides both views back to 0.
            Cam.waitFor(() -> mv.getTranslationX() == 0 && ((View) getField(a, "ctrlView")).getTranslationX() == 0, 1000);
        }
    }

    @Test
    @Config(shadows = Phone.Extractor.class)
    public void recordingMuxesTheChosenTrack() throws Exception {
        try (Cam cam = red()) {
            NewControlActivity a = cam.open();
            Phone.addTracks(a);
            // Track 1's bytes are read before recording, to be looked for in the output.
            byte[] mp3 = Files.readAllBytes(Paths.get(lxMvView.getTrackPath(a, 1)));
            lxMvView mv = panel(a);
            click(a, 650, 440);
            rec(a);
            String path = getField(a, "videoPath");
            Cam.waitFor(() -> new File(path).length() > 0, 3000);
            tap(a, "rec");
            // a run of the track's bytes
            String m = new String(Files.readAllBytes(Paths.get(path)), ISO_8859_1);
            // The whole written file must occur inside the track's bytes.
            assertTrue(new String(mp3, ISO_8859_1).contains(m));
            // With recMode 0 the encoder is made with audio off.
            mv.recMode = 0;
            lxEglView v = rec(a);
            assertFalse((boolean) getField(getField(v, "encoder"), "EnableAudio"));
            tap(a, "rec");
        }
    }
}
