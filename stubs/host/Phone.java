package host;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renberio.camtechfpv.lxCtrlView.lxMvView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * What the phone has that Robolectric, standing in for it, lacks: a media framework that reads the
 * effects panel's background tracks (Robolectric's MediaExtractor reads no file: it is handed each
 * track's bytes, and its MP3 decoder passes them through) and fingers on the screen. Used by
 * RunApp and the tests.
 */
public class Phone {
    // Leaves the sample between offset and limit, as MediaExtractor does.
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        protected int readSampleData(ByteBuffer buf, int offset) {
            int n = super.readSampleData(buf.clear().position(offset), offset);
            buf.limit(offset + Math.max(n, 0)).position(offset);
            return n;
        }
    }

    // The app's tracks (res/raw/bgm1.mp3, bgm2.mp3: 22.05 kHz mono at 56 kbit/s) where the app
    // copies them for a recording.
    public static void addTracks(Context ctx) throws IOException {
        for (int recMode = 1; recMode <= 2; recMode++) {
            String track = lxMvView.getTrackPath(ctx, recMode);
            byte[] mp3 = Files.readAllBytes(Paths.get(track));
            MediaFormat f = MediaFormat.createAudioFormat("audio/mpeg", 22050, 1);
            // A real MediaExtractor reads rate, channels and duration from the file; here they are
            // fixed at 22 050 Hz mono and a duration of bytes × 8 000 000 / 56 000 µs, so 7 000
            // bytes give 1 000 000 µs.
            f.setLong(MediaFormat.KEY_DURATION, mp3.length * 8_000_000L / 56_000);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(track), f, mp3);
        }
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    // A touch of the screen by fingers at x0, y0, x1, y1...
    public static void touch(View screen, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
