/*
 * Test fixture that serves a folder of JPEGs through FpvCam and opens NewControlActivity, pointed
 * at it through the saved fpvHost and fpvPort settings. Everything the camera prints accumulates
 * in one in-memory buffer that tests search, for example for "ctrl: " lines of control frames.
 * waitFor and idle advance the main looper in step with real time, so the app's timers and the
 * camera's threads agree. close tears down the activity first and the camera after it.
 */
package com.renberio.camtechfpv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import fpvcam.FpvCam;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import unnamed.BitmapUtil;
import unnamed.FpvManager;
import unnamed.SpUtil;

// The camera stand-in on a free 127.0.0.1 port and the flying screen joined to it.
public class Cam implements AutoCloseable {
    public FpvCam cam;
    public ActivityController<NewControlActivity> ctl;
    public File folder;
    private final String[] opts;
    /**
     * This buffer is shared by every FpvCam this fixture starts, so output from before a restart
     * is kept.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Zero on the first start. Afterwards it holds the port the camera got, so a restarted camera
     * listens where the open screen already points.
     */
    private int port;

    public Cam(File folder, String... opts) throws IOException {
        this.folder = folder;
        this.opts = opts;
        start();
    }

    public void start() throws IOException {
        cam = new FpvCam(port, folder, new PrintStream(printed), opts);
        port = cam.port();
    }

    // Sets fpvHost/fpvPort, starts the screen by its launcher intent, waits for the link.
    public NewControlActivity open() {
        var app = RuntimeEnvironment.getApplication();
        SpUtil.put(app, "fpvHost", "127.0.0.1");
        // The port is stored as an Integer, so SpUtil keeps it as an int.
        SpUtil.put(app, "fpvPort", port);
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ctl = Robolectric.buildActivity(NewControlActivity.class, i.setClass(app, NewControlActivity.class)).setup();
        // Waits up to 5 s for the FpvManager singleton to report a connection, and fails with an
        // AssertionError otherwise.
        waitFor(() -> FpvManager.getInstance().isConnected(), 5000);
        return ctl.get();
    }

    public String printed() {
        return printed.toString();
    }

    // The bytes (hex) of the last control frame printed, or null.
    public String[] lastCtrl() {
        String s = printed();
        int i = s.lastIndexOf("ctrl: ");
        int j = s.indexOf('\n', i);
        // i is checked before j because a missing "ctrl: " makes indexOf search from 0. A last
        // line still lacking its newline also yields null. For example, "ctrl: 66 80 99\n" gives
        // ["66", "80", "99"].
        return i < 0 || j < 0 ? null : s.substring(i + 6, j).split(" ");
    }

    // Idles the main looper, its clock keeping pace with real time, until cond.
    public static void waitFor(BooleanSupplier cond, long ms) {
        long t = System.currentTimeMillis();
        long end = t + ms;
        // The condition is tested before any step, so a condition that is already true returns at
        // once without idling.
        while (!cond.getAsBoolean()) {
            // The deadline is compared with the time of the previous step, so the loop can run one
            // step past ms.
            if (t > end)
                throw new AssertionError("timed out");
            LockSupport.parkNanos(5_000_000);
            long now = System.currentTimeMillis();
            // The clock moves by exactly the real time that passed, so a 7 ms wake-up advances it
            // 7 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - t));
            t = now;
        }
    }

    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The extra 99 ms lets the wait end on its own condition rather than on the timeout.
        waitFor(() -> System.currentTimeMillis() > end, ms + 99);
    }

    // Colour bg with an fg rectangle at l, t, r, b (0..1).
    public static Bitmap image(int w, int h, int bg, int fg, float l, float t, float r, float b) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(bg);
        Paint p = new Paint();
        p.setColor(fg);
        // Fractions scale to pixels, so l = 0.5 on a width of 160 starts the rectangle at x = 80.
        new Canvas(bmp).drawRect(l * w, t * h, r * w, b * h, p);
        return bmp;
    }

    // JPEGs in a temp folder.
    public static File folder(Bitmap... images) throws IOException {
        File dir = Files.createTempDirectory("cam").toFile();
        for (int i = 0; i < images.length; i++)
            BitmapUtil.saveJpeg(images[i], dir + "/f" + i + ".jpg");
        return dir;
    }

    @Override
    public void close() {
        // ctl stays null when open was never called.
        if (ctl != null)
            ctl.pause().stop().destroy();
        // the paused link closes after the last sends
        shadowOf(Looper.getMainLooper()).idle();
        cam.close();
    }
}
