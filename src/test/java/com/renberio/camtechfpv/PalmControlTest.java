/*
 * Runs the flying screen on generated 320x240 camera frames that hold one rectangle, given as
 * fractions of the frame, and checks how palm gestures, palm steering and point-follow react to
 * it. The helpers tap controls by content description and swap the frame source mid-test. They
 * also wrap the FpvManager frame listener to log tracker codes, and compare the last control
 * frame's throttle and yaw bytes with a CtrlPacket built for the expected values. Timing checks
 * measure uptime between two waited conditions, so the time spent before the first condition holds
 * is never counted.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.briviLio.lxPro;
import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import unnamed.CtrlPacket;
import unnamed.FpvDevice;
import unnamed.FpvManager;
import unnamed.PalmTracker;

@RunWith(RobolectricTestRunner.class)
public class PalmControlTest {
    private static Bitmap patch(float l, float t, float r, float b) {
        // The rectangle l,t,r,b is in fractions of width and height, so (.3,.4,.7,.6) is 128x48 px
        // (wide) and (.45,.2,.55,.8) is 32x144 px (tall); (0,0,0,0) has no area, which the tests
        // use to make the tracker lose its target.
        return Cam.image(320, 240, Color.rgb(40, 60, 120), Color.rgb(220, 170, 140), l, t, r, b);
    }

    /**
     * Only direct children of ctrlView are searched, and each match gets a lone ACTION_UP; words
     * are tapped in the order given, so "On/Off" acts before "Hand", and a word that matches no
     * child is passed over without error.
     */
    private static lxCtrlView tap(NewControlActivity a, String... words) {
        lxCtrlView c = ReflectionHelpers.getField(a, "ctrlView");
        for (String w : words) {
            for (int i = 0; i < c.getChildCount(); i++) {
                if (w.contentEquals(c.getChildAt(i).getContentDescription()))
                    c.getChildAt(i).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            }
        }
        return c;
    }

    // The stand-in streams b.
    private static void show(Cam cam, Bitmap b) throws Exception {
        // The running source is closed before its folder is replaced and it is restarted;
        // FpvManager.start() then brings the link back up so the new picture flows.
        cam.cam.close();
        cam.folder = Cam.folder(b);
        cam.start();
        FpvManager.getInstance().start();
    }

    // The tracker's codes, handed on.
    private static List<Integer> codes() {
        FpvManager m = FpvManager.getInstance();
        // The previous listener is kept and every callback is forwarded to it, so the app still
        // reacts to frames and tracker results while codes are logged; codes sent before this swap
        // are not captured.
        FpvManager.FrameListener a = m.frameListener;
        // The list is filled from the listener callbacks while the test polls it inside waitFor,
        // so a copy-on-write list is used.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        m.frameListener = new FpvManager.FrameListener() {
            @Override
            public void onFrameCbk(FpvDevice d, lxPro.lgFrameInFo f) {
                a.onFrameCbk(d, f);
            }

            @Override
            public void onTrackPalmCbk(int code, PalmTracker.Box box) {
                codes.add(code);
                a.onTrackPalmCbk(code, box);
            }
        };
        return codes;
    }

    // The last control frame has this throttle and yaw, give or take 2.
    private static boolean sticks(Cam cam, float throttle, float yaw) {
        CtrlPacket p = new CtrlPacket();
        p.throttle = throttle;
        p.yaw = yaw;
        // Only throttle and yaw are set, so only bytes 3 and 4 of the built packet are compared
        // with hex fields 3 and 4 of the last logged frame; the tolerance of 2 absorbs rounding,
        // and no logged frame yet gives false.
        byte[] w = p.build();
        String[] g = cam.lastCtrl();
        return g != null && Math.abs(Integer.parseInt(g[3], 16) - (w[3] & 0xff)) <= 2
                && Math.abs(Integer.parseInt(g[4], 16) - (w[4] & 0xff)) <= 2;
    }

    // Looper ms from first to second.
    private static long gap(BooleanSupplier first, BooleanSupplier second) {
        Cam.waitFor(first, 8000);
        // The start time is read only after first holds, and each condition may take up to 8 s.
        long t = SystemClock.uptimeMillis();
        Cam.waitFor(second, 8000);
        return SystemClock.uptimeMillis() - t;
    }

    @Test
    public void widePatchTogglesRecordingTallOneTakesPhotosAtTheirPace() throws Exception {
        try (Cam cam = new Cam(Cam.folder(patch(.3f, .4f, .7f, .6f)), "fps=20")) {
            lxCtrlView c = tap(cam.open(), "Gesture");
            // 2 s after a toggle, then 3 detections 300 ms apart
            long g = gap(c::getRecordBtnState, () -> !c.getRecordBtnState());
            // The upper bound leaves room for the frame rate and looper delays on top of the timed
            // sequence.
            assertTrue(g + " ms", g >= 2500 && g < 7000);
            // mirrored: detection goes through the view's snapshot
            tap(cam.ctl.get(), "Mirror");
            // 32x144 px is taller than wide, which is read as a photo gesture rather than a
            // recording toggle.
            show(cam, patch(.45f, .2f, .55f, .8f));
            int n = ShadowToast.shownToastCount();
            // n is read before the new picture shows, so the gap runs from the first new snapshot
            // toast to the second.
            g = gap(() -> ShadowToast.shownToastCount() > n, () -> ShadowToast.shownToastCount() > n + 1);
            assertTrue(g + " ms", g >= 1500 && g < 5000);
            assertEquals(cam.ctl.get().getString(R.string.snapshot), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void turnedSmallFrameIsReadAsShown() throws Exception {
        // a wide patch, shown turned, stands tall: a photo
        try (Cam cam = new Cam(Cam.folder(patch(.2f, .45f, .8f, .55f)), "fps=20", "vertical=1")) {
            lxCtrlView c = tap(cam.open(), "Gesture");
            Cam.waitFor(() -> cam.ctl.get().getString(R.string.snapshot).equals(ShadowToast.getTextOfLatestToast()), 5000);
            // A photo must not also toggle recording.
            assertFalse(c.getRecordBtnState());
        }
    }

    @Test
    public void palmAboveLeftSteersThrottleAndYawUntilItGoes() throws Exception {
        try (Cam cam = new Cam(Cam.folder(patch(.15f, .25f, .45f, .55f)), "fps=20")) {
            tap(cam.open(), "On/Off", "Hand");
            List<Integer> codes = codes();
            // offset (-0.2, 0.1): throttle 0.6 less the 0.035 dead zone, yaw 0.33 clamped to 0.38
            Cam.waitFor(() -> codes.contains(200) && sticks(cam, 0.565f, 0.38f), 3000);
            // An empty frame loses the palm: code 201 follows and both sticks go back to centre,
            // 0.5.
            show(cam, patch(0, 0, 0, 0));
            Cam.waitFor(() -> codes.contains(201) && sticks(cam, 0.5f, 0.5f), 3000);
        }
    }

    @Test
    public void followsThePatchUnderThePointUntilItGoes() throws Exception {
        // The patch spans x .6 to .7 and y .3 to .7, so its centre is (.65, .5), where the point
        // is placed.
        try (Cam cam = new Cam(Cam.folder(patch(.6f, .3f, .7f, .7f)), "fps=20")) {
            NewControlActivity a = cam.open();
            lxCtrlView c = tap(a, "On/Off");
            List<Integer> codes = codes();
            a.onlxRectViewClickCbk(new PointF(.65f, .5f));
            Cam.idle(300);
            // The click alone must not start tracking; 300 ms is given for any code to arrive.
            assertFalse(codes.contains(300));
            assertTrue(FpvManager.getInstance().startFollow(.65f, .5f));
            // offset 0.15 less the 0.045 dead zone
            Cam.waitFor(() -> codes.contains(301) && sticks(cam, c.getTrSliderYpercent(), 0.605f), 3000);
            // 300 is the first code seen after startFollow, ahead of 301.
            assertEquals(300, (int) codes.get(0));
            show(cam, patch(0, 0, 0, 0));
            // With the patch gone, following ends with the lossFollowing toast and 302 as the last
            // code.
            Cam.waitFor(() -> a.getString(R.string.lossFollowing).equals(ShadowToast.getTextOfLatestToast()), 3000);
            assertEquals(302, (int) codes.get(codes.size() - 1));
            // Starting at the centre of a frame with nothing in it fails with the lossFollowfailed
            // toast and code 303.
            FpvManager.getInstance().startFollow(.5f, .5f);
            Cam.waitFor(() -> a.getString(R.string.lossFollowfailed).equals(ShadowToast.getTextOfLatestToast()), 3000);
            assertEquals(303, (int) codes.get(codes.size() - 1));
        }
    }
}
