/*
 * Checks the control frames NewControlActivity sends while its lxCtrlView overlay is tapped,
 * dragged, tilted or drawn on. Each check reads the camera's "ctrl: " lines as hex strings and
 * waits until the newest one equals an expected frame, so only the settled value counts, not the
 * frames before it. Widgets are found by field name and touched at fractions of their bounds. With
 * fld=0 the frames are 8 bytes and by default 13 bytes, while mode=0 sends none.
 */
package com.renberio.camtechfpv;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

// Flying: the control frames the camera stand-in receives as the overlay is touched.
@RunWith(RobolectricTestRunner.class)
public class FlyingTest {
    private static File dir() throws Exception {
        // A plain grey frame, since the video content does not matter here.
        return Cam.folder(Cam.image(320, 240, Color.GRAY, 0, 0, 0, 0, 0));
    }

    private static List<String> frames(Cam cam) {
        return Arrays.stream(cam.printed().split("\n")).filter(l -> l.startsWith("ctrl: "))
                .map(l -> l.substring(6)).collect(Collectors.toList());
    }

    private static void expect(Cam cam, String hex) {
        // Only the newest frame is compared, and the wait fails after 2 s.
        Cam.waitFor(() -> {
            List<String> f = frames(cam);
            return !f.isEmpty() && f.get(f.size() - 1).equals(hex);
        }, 2000);
    }

    // Touches the named widget of the overlay at (fx, fy) of its size.
    private static void touch(lxCtrlView c, String name, float fx, float fy, int... actions) {
        View v = ReflectionHelpers.getField(c, name);
        for (int a : actions)
            c.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, v.getLeft() + fx * v.getWidth(), v.getTop() + fy * v.getHeight(), 0));
    }

    private static void tap(lxCtrlView c, String... names) {
        for (String n : names)
            touch(c, n, 0.5f, 0.5f, ACTION_DOWN, ACTION_UP);
    }

    // Opens the screen, turns the control on, holds the left stick at its top left.
    private static lxCtrlView fly(Cam cam) {
        lxCtrlView c = ReflectionHelpers.getField(cam.open(), "ctrlView");
        // The control is switched on first, because while off the screen sends only reset and zero
        // frames, as the first test shows.
        tap(c, "onoff");
        touch(c, "tr", 0, 0, ACTION_DOWN);
        return c;
    }

    // Lets go of the left stick (yaw springs back, throttle stays), sets the T and R trims to 0.8.
    private static void trim(lxCtrlView c) {
        touch(c, "tr", 0, 0, ACTION_UP);
        touch(c, "rTrim", 0.8f, 0.5f, ACTION_DOWN, ACTION_UP);
        touch(c, "tTrim", 0.5f, 0.2f, ACTION_DOWN, ACTION_UP);
    }

    @Test
    public void offSendsTenResetFramesThenOneZeroFrameAndOnAFrameEvery50ms() throws Exception {
        try (Cam cam = new Cam(dir())) {
            lxCtrlView c = ReflectionHelpers.getField(cam.open(), "ctrlView");
            Cam.idle(1000);
            // While off, the first ten frames after connecting are one repeated reset frame.
            List<String> want = Collections.nCopies(10, "66 80 80 80 80 40 40 99");
            assertEquals(want, frames(cam).subList(0, 10));
            // After those ten, only a single all-zero frame follows until the control is switched
            // on.
            assertEquals(Arrays.asList("00 00 00 00 00 00 00 00"), frames(cam).subList(10, frames(cam).size()));
            long t = System.currentTimeMillis();
            tap(c, "onoff");
            Cam.idle(1000);
            // Frames after the first 11 are those sent while on, so elapsed time divided by their
            // count gives the period. For example, 1000 ms over 20 frames is 50 ms.
            double ms = (System.currentTimeMillis() - t) / (frames(cam).size() - 11.0);
            assertTrue("" + ms, ms > 45 && ms < 160);
        }
        try (Cam cam = new Cam(dir(), "mode=0")) {
            cam.open();
            Cam.idle(600);
            // With mode=0, not one control frame is printed within 600 ms.
            assertTrue(frames(cam).isEmpty());
        }
    }

    @Test
    public void sticksTrimsButtonsSpeedAndFlipsReachTheirBytes() throws Exception {
        try (Cam cam = new Cam(dir(), "fld=0")) {
            lxCtrlView c = fly(cam);
            // With fld=0 the frames are 8 bytes. The left stick held at its corner already shows
            // before any trim.
            expect(cam, "66 80 80 ff 00 00 ff 99");
            trim(c);
            // throttle 1 + 0.075 clamps to ff
            expect(cam, "66 80 80 ff 93 00 6c 99");
            tap(c, "headless", "roll");
            expect(cam, "66 80 80 ff 93 14 78 99");
            touch(c, "ea", 0.99f, 0.5f, ACTION_DOWN, ACTION_UP);
            // With roll on, the right stick at full right shows up once. The next expected frame
            // has the stick centred again, so both must be caught in turn.
            expect(cam, "66 ff 80 ff 93 10 03 99");
            expect(cam, "66 80 80 ff 93 10 7c 99");
            tap(c, "roll");
            touch(c, "ea", 0.5f, 0.99f, ACTION_DOWN, ACTION_UP);
            expect(cam, "66 80 00 ff 93 10 fc 99");
        }
        // With default options the frames are 13 bytes, and the trims travel in bytes of their
        // own.
        try (Cam cam = new Cam(dir())) {
            lxCtrlView c = fly(cam);
            trim(c);
            // the sticks alone, the trims in their own bytes
            String f = "66 80 80 ff 80 00 cc cc 80 80 ";
            expect(cam, f + "00 7f 99");
            tap(c, "speed");
            // Each tap changes the eleventh byte, and the byte after it changes too. The four taps
            // give 00, 01, 02 and finally 04 together with light.
            expect(cam, f + "01 7e 99");
            tap(c, "speed");
            expect(cam, f + "02 7d 99");
            tap(c, "speed", "light");
            expect(cam, f + "04 7b 99");
            tap(c, "hand");
            // hand flow takes the throttle (no palm: centre)
            expect(cam, "66 80 80 80 80 00 cc cc 80 80 0c 0c 99");
        }
    }

    @Test
    public void pressesLetGoByThemselves() throws Exception {
        try (Cam cam = new Cam(dir(), "fld=0")) {
            lxCtrlView c = ReflectionHelpers.getField(cam.open(), "ctrlView");
            // All six taps are sent in one burst. The frame that shows them repeats for a while
            // and then returns to neutral with no release from the test.
            tap(c, "onoff", "up", "down", "stop", "back", "gyroCheck");
            expect(cam, "66 80 80 80 80 6b 6b 99");
            expect(cam, "66 80 80 80 80 00 00 99");
            int n = Collections.frequency(frames(cam), "66 80 80 80 80 6b 6b 99");
            // The pressed frame must be sent 3 to 8 times, which bounds how long a press lasts to
            // roughly 150 to 400 ms at the 50 ms pace checked above.
            assertTrue("" + n, n >= 3 && n <= 8);
        }
    }

    @Test
    public void tiltMovesTheRightStickWithLockAndGyroOn() throws Exception {
        try (Cam cam = new Cam(dir())) {
            NewControlActivity a = cam.open();
            lxCtrlView c = ReflectionHelpers.getField(a, "ctrlView");
            SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
            Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            // The accelerometer is added before gyro is tapped, so a listener registered on that
            // tap can find it.
            shadowOf(sm).addSensor(acc);
            tap(c, "onoff", "lock", "gyro");
            // The shadow manager hands this reading straight to the registered listeners, with no
            // looper step needed.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{-3f, 2.5f, 9f}).build());
            expect(cam, "66 bf cc 80 80 00 80 80 80 80 00 73 99");
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0.9f, -0.9f, 9f}).build());
            // A tilt of 0.9 on both axes gives the centred frame, so readings this small do not
            // move the stick.
            expect(cam, "66 80 80 80 80 00 80 80 80 80 00 00 99");
        }
    }

    @Test
    public void aDrawnPathIsFlownAsOffsetsThenEnds() throws Exception {
        try (Cam cam = new Cam(dir(), "fld=0")) {
            lxCtrlView c = ReflectionHelpers.getField(cam.open(), "ctrlView");
            tap(c, "onoff", "path");
            // Sends 13 events along y = 240: down at x = 300, moves every 50 px, and up at x =
            // 900.
            for (int x = 300, a = ACTION_DOWN; x <= 900; x += 50, a = x < 900 ? ACTION_MOVE : ACTION_UP)
                c.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, 240, 0));
            // right at 0.25: aileron 0.75
            expect(cam, "66 bf 80 80 80 00 3f 99");
            // Once the path has been flown, the frame returns to neutral by itself.
            expect(cam, "66 80 80 80 80 00 00 99");
        }
    }
}
