/*
 * End-to-end tests of NewControlActivity against a local FpvCam. Served frames, including YUV and
 * vertical ones, must appear on the video view. The link must drop after silence and come back.
 * Camera commands and serial and raw data must reach listeners on the main thread. The QR panel
 * and the test button must send their commands. pixel renders the video view offscreen, and shows
 * compares a pixel with a tolerance because JPEG coding and colour conversion shift values.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import unnamed.FpvDevice;
import unnamed.FpvManager;

@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
    private static int pixel(NewControlActivity a, int x, int y) {
        View v = a.findViewById(R.id.sView);
        // The view is laid out at 1280x720 on every call, so draw always works at a fixed size.
        v.layout(0, 0, 1280, 720);
        Bitmap b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    private static boolean shows(NewControlActivity a, int x, int y, int want) {
        int c = pixel(a, x, y);
        // Each channel must be within 39 of want, so a decoded red of (250, 8, 12) still counts as
        // Color.RED.
        return Math.abs(Color.red(c) - Color.red(want)) < 40 && Math.abs(Color.green(c) - Color.green(want)) < 40
                && Math.abs(Color.blue(c) - Color.blue(want)) < 40;
    }

    @Test
    public void showsEachFrameCountsThemAndTurnsVerticalOnes() throws Exception {
        // A foreground rectangle with zero extent leaves a plain single-colour frame.
        Bitmap red = Cam.image(320, 240, Color.RED, 0, 0, 0, 0, 0);
        // Two frames, red then blue, are served at fps=10. Seeing both proves the view keeps
        // updating.
        try (Cam cam = new Cam(Cam.folder(red, Cam.image(320, 240, Color.BLUE, 0, 0, 0, 0, 0)), "fps=10")) {
            NewControlActivity a = cam.open();
            Cam.waitFor(() -> shows(a, 640, 360, Color.RED), 3000);
            Cam.waitFor(() -> shows(a, 640, 360, Color.BLUE), 3000);
            // frameSize follows the camera's 320x240 rather than the 640x360 default.
            assertEquals(new PointF(320, 240), ReflectionHelpers.getField(a, "frameSize"));
            TextView fps = ReflectionHelpers.getField(a, "fpsText");
            // For a 10 fps source, the label must settle between "5 fps" and "15 fps".
            Cam.waitFor(() -> fps.getText().toString().matches("([5-9]|1[0-5]) fps"), 3000);
        }
        // top half red: turned -90 degrees, it is the left half
        try (Cam cam = new Cam(Cam.folder(Cam.image(240, 320, Color.BLUE, Color.RED, 0, 0, 1, 0.5f)), "vertical=1")) {
            NewControlActivity a = cam.open();
            // x = 480 lies left of the centre and x = 800 right of it, so the two halves of the
            // turned frame are sampled. frameSize then reports the turned 320x240, not 240x320.
            Cam.waitFor(() -> shows(a, 480, 360, Color.RED) && shows(a, 800, 360, Color.BLUE), 3000);
            assertEquals(new PointF(320, 240), ReflectionHelpers.getField(a, "frameSize"));
        }
    }

    @Test
    public void showsYuvFramesInTheirColours() throws Exception {
        // The rectangle from l = 0.5 to r = 1 makes the left half (200, 30, 40) and the right half
        // (30, 180, 60).
        Bitmap img = Cam.image(160, 120, Color.rgb(200, 30, 40), Color.rgb(30, 180, 60), 0.5f, 0, 1, 1);
        try (Cam cam = new Cam(Cam.folder(img), "yuv=1")) {
            NewControlActivity a = cam.open();
            Cam.waitFor(() -> shows(a, 480, 360, Color.rgb(200, 30, 40)) && shows(a, 800, 360, Color.rgb(30, 180, 60)), 3000);
        }
    }

    @Test
    public void losesTheCameraAfterTwoSilentSecondsAndFindsItAgain() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.RED, 0, 0, 0, 0, 0)))) {
            NewControlActivity a = cam.open();
            lxCtrlView c = ReflectionHelpers.getField(a, "ctrlView");
            // The record button is turned on first so the test can see the loss of the link turn
            // it off.
            c.setRecordBtnState(true);
            assertTrue(c.getRecordBtnState());
            // Only the camera closes. The screen stays up and has to notice the silence by itself.
            cam.cam.close();
            long t = System.currentTimeMillis();
            Cam.waitFor(() -> !FpvManager.getInstance().isConnected(), 6000);
            long silent = System.currentTimeMillis() - t;
            // The loss must be seen after about two silent seconds. The 1.8 to 5.6 s window allows
            // for polling and the looper steps.
            assertTrue(silent + " ms", silent > 1800 && silent < 5600);
            Cam.waitFor(() -> !c.getRecordBtnState(), 500);
            // start reuses the stored port, so the screen can reconnect without being reopened.
            // The "video on:" line shows the new camera serving video again.
            cam.start();
            Cam.waitFor(() -> FpvManager.getInstance().isConnected() && cam.printed().contains("video on:"), 3000);
        }
    }

    @Test
    public void cameraCommandsAndDataReachTheMainThread() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.RED, 0, 0, 0, 0, 0)))) {
            cam.open();
            List<String> got = new ArrayList<>();
            FpvManager m = FpvManager.getInstance();
            // The listeners are public fields of the singleton, set after the link is up. Each
            // entry starts with whether it ran on the main thread.
            m.cmdListener = (d, id, s) -> got.add(main() + " cmd " + id + " " + s);
            m.dataListener = new FpvManager.DataListener() {
                @Override
                public void onRawDataCbk(FpvDevice device, byte[] dat) {
                    got.add(main() + " raw " + Arrays.toString(dat));
                }

                @Override
                public void onUavSrlDataCbk(FpvDevice device, byte[] dat) {
                    got.add(main() + " srl " + Arrays.toString(dat));
                }
            };
            cam.cam.type("rec 1");
            cam.cam.type("srl 00 71");
            cam.cam.type("raw 01 fe");
            Cam.waitFor(() -> got.size() == 3, 2000);
            // rec 1 arrives as command id 0 carrying its JSON text. Serial and raw bytes arrive as
            // signed Java bytes, so 0x71 is 113 and 0xfe is -2, in typing order.
            assertEquals(Arrays.asList("true cmd 0 {\"cmd\":1,\"rec\":1}", "true srl [0, 113]", "true raw [1, -2]"), got);
        }
    }

    private static boolean main() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Test
    public void qrPanelSendsItsNumbersAndTestButtonStopsAndStartsVideo() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.RED, 0, 0, 0, 0, 0)))) {
            NewControlActivity a = cam.open();
            // The empty field and the non-numeric "x7" are both sent as 0, giving [12,0,0,40].
            String[] in = {"12", "", "x7", "40"};
            int[] ids = {R.id.setQRtestQ1, R.id.setQRtestQ2, R.id.setQRtestTh1, R.id.setQRtestTh2};
            for (int i = 0; i < 4; i++)
                ((EditText) a.findViewById(ids[i])).setText(in[i]);
            a.findViewById(R.id.setQRtestOk).performClick();
            // The matched text is the end of the camera's hex dump followed by the JSON text of
            // the same command.
            Cam.waitFor(() -> cam.printed().contains("5b 31 32 2c 30 2c 30 2c 34 30 5d 7d  {\"cmd\":2,\"qr\":[12,0,0,40]}"), 2000);
            View test = a.findViewById(R.id.testBtn);
            test.performClick();
            test.performClick();
            Cam.waitFor(() -> cam.printed().contains("video off:"), 2000);
            // Stopped video is judged by lastFrame. After a 300 ms settle it must stay the very
            // same object for 500 ms, then change once the third click restarts video.
            Cam.idle(300);
            Object frame = ReflectionHelpers.getField(a, "lastFrame");
            Cam.idle(500);
            assertSame(frame, ReflectionHelpers.getField(a, "lastFrame"));
            test.performClick();
            Cam.waitFor(() -> ReflectionHelpers.getField(a, "lastFrame") != frame, 2000);
        }
    }
}
