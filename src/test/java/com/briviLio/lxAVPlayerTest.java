/*
 * Tests the lxAVPlayer wrapper over its native library under Robolectric. The library works for a
 * key only after ntvAcceptKey has been given that key, which player() places in the manifest
 * meta-data LXLIB_SIGKEY. player() also records every state and stream callback in events, writing
 * null for any callback that arrives off the main thread. waitFor advances the main looper one
 * millisecond at a time so the player's posted callbacks run. Each test then compares the whole
 * event list at once.
 */
package com.briviLio;

import android.content.Context;
import android.graphics.*;
import android.os.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import unnamed.AppUtil;

import static com.briviLio.lxAVPlayer.Ste.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class lxAVPlayerTest {
    static {
        // The native library has to be loaded before the static native method below, or any player
        // call, can bind to it.
        System.loadLibrary("lxAVPlayer");
    }

    // The stand-in's own call: it accepts this key from now on.
    private static native void ntvAcceptKey(String key);

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test object for every test, so events and frames start empty each time.
     * frames holds the clip's JPEGs in order, so each stream callback can be checked byte for
     * byte.
     */
    private final List<Object> events = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();

    private lxAVPlayer player(String key) {
        Bundle meta = new Bundle();
        // Each call replaces the package meta-data, so the key in force is the one given to the
        // latest player().
        meta.putString("LXLIB_SIGKEY", key);
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData = meta;
        lxAVPlayer p = new lxAVPlayer(ctx);
        p.Interface = new lxAVPlayer.AVPlayerInterface() {
            public void lgAVPlayerSateCallback(lxAVPlayer pl, lxAVPlayer.Ste ste) {
                // A state reported off the main thread is stored as null, so it can never equal an
                // expected Ste in the assertions.
                events.add(AppUtil.isMainThread() ? ste : null);
            }

            public void lgAVPlayerStreamCallback(lxAVPlayer pl, long h, byte[] jpeg, int t, int len, int n) {
                // n counts from 1, so callback n must carry exactly the bytes of frames.get(n -
                // 1). Wrong bytes or the wrong thread record null.
                events.add(AppUtil.isMainThread() && Arrays.equals(jpeg, frames.get(n - 1)) ? n : null);
            }
        };
        return p;
    }

    // Runs the main looper and its clock (the player's pace) till `last` comes; null: 200 ms.
    private void waitFor(Object last) throws InterruptedException {
        // When waiting for a value, the budget is 5000 one-millisecond steps. With null it is
        // about 200 steps, stopping early only if the newest event is a null marker. A timeout
        // raises no error; a missing event shows up in the next assertion.
        for (int ms = last == null ? 200 : 5000; ms > 0 && (events.isEmpty() || !Objects.equals(events.get(events.size() - 1), last)); ms--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            // The real sleep keeps the native player threads roughly in step with the looper clock
            // being advanced.
            Thread.sleep(1);
        }
    }

    @Test
    public void refusesKeyNotAccepted() throws Exception {
        lxAVPlayer p = player("mine");
        // With the key not yet accepted, StartPlay returns -1 and no callback is ever posted. The
        // YUV conversion also returns null for a 2x2 input, whose 6 bytes are 4 Y, 1 U and 1 V.
        assertEquals(-1, p.StartPlay(0, "clip.mjpg"));
        waitFor(null);
        assertTrue(events.isEmpty());
        assertNull(p.ntvYuv420ToArbg32(new byte[6], 2, 2));
        ntvAcceptKey("mine");
        // After the key is accepted, a newly built player with the same key gets a nonzero handle.
        assertNotEquals(0, player("mine").getLgPl());
    }

    @Test
    public void playsPausesSeeksStops() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three blank 64x48 JPEGs are written at qualities 0, 30 and 60 and placed back to back in
        // one file.
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(new int[64 * 48], 64, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 30 * i, jpeg);
            frames.add(jpeg.toByteArray());
            out.write(jpeg.toByteArray());
        }
        String clip = ctx.getCacheDir() + "/clip.mjpg";
        Files.write(Paths.get(clip), out.toByteArray());
        ntvAcceptKey("play");
        lxAVPlayer p = player("play");
        p.StartPlay(0, clip);
        // Width and height come from the frames. A 120 ms duration for three frames means 40 ms
        // per frame, which the later seek relies on.
        assertEquals(asList(64, 48, 120L), asList(p.GetWidth(), p.GetHeight(), p.GetDurTimeMs()));
        waitFor(Stop);
        // A full run posts Open, then Start, then one stream callback per frame numbered 1 to 3,
        // then Stop.
        assertEquals(asList(Open, Start, 1, 2, 3, Stop), events);
        events.clear();
        p.StartPlay(0, clip);
        waitFor(1);
        p.PausePlay();
        waitFor(null);
        // At 40 ms per frame, 80 ms is the start of the third frame (80 / 40 + 1). Continuing
        // therefore reports Start and then shows only frame 3.
        p.SeekTimeMs(80);
        assertEquals(80, p.GetCurTimeMs());
        p.ContinuePlay();
        waitFor(Stop);
        assertEquals(asList(Open, Start, 1, Pause, Start, 3, Stop), events);
        events.clear();
        p.StartPlay(0, clip);
        waitFor(1);
        // Stopping after frame 1 reports Stop at once and shows no further frames.
        p.StopPlay();
        waitFor(Stop);
        assertEquals(asList(Open, Start, 1, Stop), events);
        events.clear();
        p.StartPlay(0, clip);
        // Releasing right after StartPlay suppresses every callback, even Open.
        p.lgAvRelease();
        waitFor(null);
        assertTrue(events.isEmpty());
    }

    @Test
    public void thumbnailColours() throws Exception {
        ntvAcceptKey("thumb");
        // q is a quarter of the luma plane, so the buffer is 6q = 1.5 w h bytes: Y in [0, 4q), U
        // in [4q, 5q) and V in [5q, 6q).
        int w = 1920, h = 1080, q = w * h / 4;
        byte[] yuv = new byte[q * 6];
        // Bands of red, green, blue (BT.601 video range), a third of the height each.
        int[][] bands = {{81, 90, 240}, {145, 54, 34}, {41, 240, 110}};
        for (int i = 0; i < q * 6; i++)
            yuv[i] = (byte) (i < q * 4 ? bands[i / w * 3 / h][0] : bands[i % q / (w / 2) * 6 / h][i / q - 3]);
        String f = ctx.getCacheDir() + "/thumbs/t.jpg";
        player("thumb").CreateThumBitmap(yuv, w, h, f);
        Bitmap b = BitmapFactory.decodeStream(new FileInputStream(f));
        // The thumbnail is written at half size, 960x540.
        assertEquals(asList(960, 540), asList(b.getWidth(), b.getHeight()));
        for (int i = 0; i < 9; i++)
            assertEquals(i / 3 == i % 3 ? 255 : 0, b.getPixel(480, 90 + i / 3 * 180) >> (16 - i % 3 * 8) & 255, 12);
    }
}
