package h3probe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.view.Surface;

import com.briviLio.midea.lxHwEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class H3ProbeTest {
    @Test
    public void plain() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp4");
        lxHwEncoder e = new lxHwEncoder(640, 480, null, f.getPath());
        System.out.println("H3 surface=" + e.getInputSurface() + " state=" + e.getRecordState());
        long t = System.currentTimeMillis();
        while (e.getRecordState() != 2 && System.currentTimeMillis() - t < 3000) Thread.sleep(5);
        System.out.println("H3 state after=" + e.getRecordState() + " exists=" + f.exists() + " len=" + f.length());
        e.destroy();
        System.out.println("H3 destroyed state=" + e.getRecordState() + " len=" + f.length());
    }

    @Test
    public void refuse() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
            public void onConfigured(MediaFormat fmt, Surface s, android.media.MediaCrypto c, int fl) {
                if (fmt.getInteger(MediaFormat.KEY_WIDTH) > 1280) throw new IllegalArgumentException("big");
            }
        }));
        try { new lxHwEncoder(1920, 1080, null, null); System.out.println("H3 refuse: no throw"); }
        catch (Exception ex) { System.out.println("H3 refuse threw " + ex); }
        lxHwEncoder e = new lxHwEncoder(1280, 720, null, null);
        System.out.println("H3 1280 ok " + e.getRecordState());
        e.destroy();
    }

    @Test
    public void audio() throws Exception {
        File a = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.mp3");
        java.nio.file.Files.write(a.toPath(), new byte[]{1, 2, 3});
        MediaFormat af = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        af.setLong(MediaFormat.KEY_DURATION, 1000000L);
        byte[] samples = new byte[4000];
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) i;
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(a.getPath()), af, samples);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.mp4");
        lxHwEncoder e = new lxHwEncoder(640, 480, a.getPath(), f.getPath());
        long t = System.currentTimeMillis();
        while (System.currentTimeMillis() - t < 1500) Thread.sleep(5);
        System.out.println("H3 audio state=" + e.getRecordState() + " len=" + f.length());
        e.destroy();
        System.out.println("H3 audio after len=" + f.length());
    }

    @Test
    public void audioUnregistered() throws Exception {
        File a = new File(RuntimeEnvironment.getApplication().getCacheDir(), "u.mp3");
        java.nio.file.Files.write(a.toPath(), new byte[]{1, 2, 3});
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.mp4");
        try {
            lxHwEncoder e = new lxHwEncoder(640, 480, a.getPath(), f.getPath());
            Thread.sleep(300);
            System.out.println("H3 unreg state=" + e.getRecordState());
            e.destroy();
        } catch (Throwable ex) { System.out.println("H3 unreg threw " + ex); }
    }

    @Test
    public void surface() throws Exception {
        ImageReader r = ImageReader.newInstance(64, 48, PixelFormat.RGBA_8888, 2);
        Surface s = r.getSurface();
        Canvas c = s.lockCanvas(null);
        System.out.println("H3 canvas " + c.getWidth() + "x" + c.getHeight());
        c.drawColor(Color.RED);
        s.unlockCanvasAndPost(c);
        Image img = r.acquireLatestImage();
        System.out.println("H3 image " + img);
        if (img != null) {
            ByteBuffer b = img.getPlanes()[0].getBuffer();
            System.out.println("H3 px " + b.get(0) + "," + b.get(1) + "," + b.get(2) + "," + b.get(3));
        }
    }
}
