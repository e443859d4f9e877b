package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.briviLio.lxEglView;
import com.lcfld.s2fpv.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import unnamed.FileUtil;
import unnamed.FpvManager;

@RunWith(RobolectricTestRunner.class)
public class PhotoRecordTest {
    // Sizes the video encoder is made at; it refuses widths above maxW.
    static final List<String> made = new ArrayList<>();
    static int maxW;

    // The host's encoder gives an input surface drawing into `frame`.
    @Implements(MediaCodec.class)
    public static class SurfaceCodec extends ShadowMediaCodec {
        static final Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);

        @Implementation
        protected Surface createInputSurface() {
            return new Surface() {
                @Override
                public Canvas lockCanvas(Rect r) {
                    return new Canvas(frame);
                }

                @Override
                public void unlockCanvasAndPost(Canvas c) {
                }
            };
        }
    }

    @Before
    public void encoder() {
        made.clear();
        maxW = 9999;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                made.add(f.getInteger(MediaFormat.KEY_WIDTH) + "x" + f.getInteger(MediaFormat.KEY_HEIGHT));
                if (f.getInteger(MediaFormat.KEY_WIDTH) > maxW)
                    throw new IllegalArgumentException();
            }
        }));
    }

    static File[] album(String name) {
        File[] f = new File(FileUtil.getAlbumDir(RuntimeEnvironment.getApplication(), name)).listFiles();
        return f == null ? new File[0] : f;
    }

    static void tap(NewControlActivity a, String name) {
        View v = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "ctrlView"), name);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    // Taps record and waits until the encoder runs.
    static lxEglView rec(NewControlActivity a) {
        lxEglView v = a.findViewById(R.id.sView);
        tap(a, "rec");
        Cam.waitFor(() -> v.getRecState() == 2, 2000);
        return v;
    }

    static boolean near(int c, int want) {
        return Math.abs(Color.red(c) - Color.red(want)) + Math.abs(Color.blue(c) - Color.blue(want)) < 60;
    }

    static boolean played(int res) {
        return shadowOf(MyApplication.soundPool).wasResourcePlayed(res);
    }

    @Test
    public void snapshotSavesTheShownPictureAtThePhotoSize() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.BLUE, Color.RED, 0, 0, 0.5f, 1)), "photo=640x480")) {
            NewControlActivity a = cam.open();
            Cam.waitFor(() -> ((lxEglView) a.findViewById(R.id.sView)).getCurFps() > 0, 3000);
            tap(a, "photo");
            File[] f = album("S2 FPV PIC");
            assertTrue(f[0].getName().matches("\\d{8}_\\d{6}_\\d{3}\\.jpg"));
            Bitmap b = BitmapFactory.decodeFile(f[0].getPath());
            assertEquals("640x480", b.getWidth() + "x" + b.getHeight());
            assertTrue(near(b.getPixel(160, 240), Color.RED) && near(b.getPixel(480, 240), Color.BLUE));
            assertTrue(played(R.raw.snd_photo));
            assertEquals(a.getString(R.string.snapshot), ShadowToast.getTextOfLatestToast());
            Cam.waitFor(() -> cam.printed().contains("\"pic\":1"), 2000);
            cam.cam.close();
            Cam.waitFor(() -> !FpvManager.getInstance().isConnected(), 4000);
            tap(a, "photo");
            assertEquals(a.getString(R.string.plsConnect), ShadowToast.getTextOfLatestToast());
            assertEquals(1, album("S2 FPV PIC").length);
        }
    }

    @Test
    public void photoReportSerialAndHeldRemoteButtonEachTakeOnePhoto() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.RED, 0, 0, 0, 0, 0)))) {
            cam.open();
            String[] lines = {"pic", "srl 00 71", "srl 00 66 05 00 00 02", "srl 00 66 05 00 00 02"};
            for (int i = 0; i < lines.length; i++) {
                cam.cam.type(lines[i]);
                int n = Math.min(i + 1, 3);
                Cam.waitFor(() -> album("S2 FPV PIC").length == n, 2000);
            }
            Cam.idle(300);
            assertEquals(3, album("S2 FPV PIC").length);
        }
    }

    @Test
    @Config(shadows = SurfaceCodec.class)
    public void recordButtonRecordsAtTheCaptureSizeAndStops() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.RED, 0, 0, 0, 0, 0)), "video=640x360")) {
            NewControlActivity a = cam.open();
            lxEglView v = rec(a);
            assertEquals(Arrays.asList("640x360"), made);
            String path = ReflectionHelpers.getField(a, "videoPath");
            assertTrue(path.matches(".*/S2 FPV REC/\\d{8}_\\d{6}_\\d{3}\\.mp4") && new File(path).exists());
            Bitmap pic = BitmapFactory.decodeFile(path + ".pic");
            assertEquals("853x480", pic.getWidth() + "x" + pic.getHeight());
            assertTrue(played(R.raw.snd_rec_start));
            Cam.waitFor(() -> cam.printed().contains("\"rec\":1"), 2000);
            View btn = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "ctrlView"), "rec");
            Cam.waitFor(() -> btn.getContentDescription().toString().matches("00:0[0-9]"), 2000);
            SurfaceCodec.frame.eraseColor(0);
            Cam.waitFor(() -> near(SurfaceCodec.frame.getPixel(320, 180), Color.RED), 2000);
            tap(a, "rec");
            assertEquals(0, v.getRecState());
            assertTrue(played(R.raw.snd_rec_stop));
            assertTrue(shadowOf(a.getContentResolver()).getInsertStatements().stream().anyMatch(s ->
                    path.endsWith("/" + s.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))));
            assertNull(ReflectionHelpers.getField(a, "videoPath"));
        }
    }

    @Test
    public void refusedSizesFallBackAndAllRefusedLeavesTheButtonOff() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.RED, 0, 0, 0, 0, 0)), "video=5000x3000")) {
            NewControlActivity a = cam.open();
            maxW = 1920;
            rec(a);
            assertEquals(Arrays.asList("5000x3000", "4096x2160", "3840x2160", "2560x1440", "1920x1080"), made);
            Bitmap pic = BitmapFactory.decodeFile(ReflectionHelpers.getField(a, "videoPath") + ".pic");
            assertEquals("853x480", pic.getWidth() + "x" + pic.getHeight());
            tap(a, "rec");
            maxW = 0;
            made.clear();
            tap(a, "rec");
            assertEquals(6, made.size());
            assertEquals("Error!", ShadowToast.getTextOfLatestToast());
            assertFalse(((com.renberio.camtechfpv.lxCtrlView.lxCtrlView) ReflectionHelpers.getField(a, "ctrlView")).getRecordBtnState());
        }
    }

    @Test
    public void cameraSerialRemoteAndLeavingStartAndStopRecording() throws Exception {
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.RED, 0, 0, 0, 0, 0)))) {
            NewControlActivity a = cam.open();
            lxEglView v = a.findViewById(R.id.sView);
            String[] on = {"rec 1", "srl 00 72", "srl 00 66 05 00 00 04"};
            String[] off = {"rec 0", "srl 00 72", "srl 00 66 05 00 00 00\nsrl 00 66 05 00 00 04"};
            for (int i = 0; i < 3; i++) {
                cam.cam.type(on[i]);
                Cam.waitFor(() -> v.getRecState() == 2, 2000);
                for (String l : off[i].split("\n"))
                    cam.cam.type(l);
                Cam.waitFor(() -> v.getRecState() == 0, 2000);
            }
            rec(a);
            cam.ctl.pause();
            assertEquals(0, v.getRecState());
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
            assertTrue(a.isFinishing());
        }
    }
}
