/*
 * Shows camera pictures on a View and draws the same picture into snapshots and the recording
 * encoder. Frames arrive through set, as a Bitmap or as I420 bytes, from any thread. Each arrival
 * is timed for getCurFps and, when bAutoRander is on, schedules a render. requestRender merges
 * calls into one main-thread pass: that pass draws onto the encoder's input surface while
 * recording, then invalidates so onDraw paints the view. render and drawPicture read the effect
 * fields at draw time, so a changed setting shows on the next pass. startARecord must run before
 * frames reach the encoder, and stopRecord ends recording.
 */
package com.briviLio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.briviLio.midea.lxHwEncoder;
import com.renberio.camtechfpv.lxCtrlView.lxMvView;

import java.util.ArrayDeque;

import unnamed.BitmapUtil;

/**
 * The video view. It draws with a Canvas: the frame is turned, stretched over the view (or fitted
 * keeping its shape in follow-content mode), zoomed, mirrored, rippled and shown once or twice side
 * by side (VR). Snapshots and recording frames are drawn the same way at their own size.
 */
public class lxEglView extends View {
    /**
     * When true, every set call schedules a render; when false the caller must call requestRender
     * itself.
     */
    public boolean bAutoRander = false;
    public GestureCbk mGestureCbk = null;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Arrival times in ms of recent frames, locked on itself because set and getCurFps may run on
     * different threads.
     */
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();
    private Bitmap bitmap;
    // Written by the activity's effects thread, read when drawing.
    private volatile float rotate = 0;
    private volatile boolean followContent = false;
    private volatile boolean ripple = false;
    private volatile float ripplePhase = 0;
    /**
     * True while a render is posted and not yet run, so a burst of requestRender calls yields a
     * single pass.
     */
    private volatile boolean renderPending = false;
    private boolean mirrorH = false;
    private boolean mirrorV = false;
    private boolean vr3d = false;
    /**
     * Zoom factor applied on top of the fit; setScale keeps it within minScale..maxScale.
     */
    private float scale = 1f;
    private float minScale = 1f;
    private float maxScale = 1f;
    /**
     * Finger distance and zoom at the moment the second finger went down; pinch zoom scales
     * pinchScale by the ratio of spans.
     */
    private float pinchSpan = 0;
    private float pinchScale = 1f;
    /**
     * Non-null only between startARecord and stopRecord; readers copy it to a local once, so a
     * concurrent stop cannot null it mid-pass.
     */
    private volatile lxHwEncoder encoder;
    /**
     * Size of the encoder's surface, used as the render size for recorded frames so they do not
     * depend on the view's size.
     */
    private int recW;
    private int recH;
    private long recStartMs;

    public interface GestureCbk {
        void lxEglViewScaleChangeCbk(lxEglView view, int i);

        void lxEglViewTouchEvenCbk(lxEglView view, int nAction);
    }

    public interface SnapshotCbk {
        void onSnapshotCbk(int errCode, int width, int height, int bpp, int[] pixels, String szBmpPath);
    }

    public lxEglView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Callable from any thread: one pass on the main thread shows the picture and, while
    // recording, draws it onto the encoder's input surface.
    public void requestRender() {
        if (renderPending)
            return;
        renderPending = true;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before drawing, so a request made during this pass posts another one.
                renderPending = false;
                lxHwEncoder enc = encoder;
                Surface surface = enc == null ? null : enc.getInputSurface();
                if (surface != null) {
                    Canvas c = surface.lockHardwareCanvas();
                    // The recorded frame is drawn at recW x recH with the same rotation, zoom and
                    // effects as the screen.
                    render(c, recW, recH);
                    surface.unlockCanvasAndPost(c);
                }
                // The on-screen copy is drawn later by onDraw at the view's own size.
                invalidate();
            }
        });
    }

    public void set(Bitmap bitmap) {
        this.bitmap = bitmap;
        long now = System.currentTimeMillis();
        synchronized (frameTimes) {
            frameTimes.add(now);
        }
        if (bAutoRander)
            requestRender();
    }

    // I420: the Y plane, then the half-width, half-height U and V planes; BT.601 full range.
    public void set(byte[] yuv420, int w, int h) {
        // Plane offsets use rounded-up chroma sizes, e.g. w=5, h=3: cw=3, uBase=15,
        // vBase=15+3*2=21, 27 bytes in all.
        int[] argb = new int[w * h];
        int cw = (w + 1) / 2;
        int uBase = w * h;
        int vBase = uBase + cw * ((h + 1) / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each 2x2 block of pixels shares one U and one V sample; pixel (4,2) in the
                // example above uses chroma index 1*3+2=5.
                int i = (y / 2) * cw + x / 2;
                int Y = yuv420[y * w + x] & 0xff;
                int U = (yuv420[uBase + i] & 0xff) - 128;
                int V = (yuv420[vBase + i] & 0xff) - 128;
                argb[y * w + x] = Color.rgb(clamp(Y + 1.402f * V), clamp(Y - 0.344f * U - 0.714f * V),
                        clamp(Y + 1.772f * U));
            }
        }
        set(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888));
    }

    private static int clamp(float v) {
        // Rounds, then limits to 0..255, e.g. Y=250, V=40 gives a red of 306.08, which becomes
        // 255.
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    // Degrees clockwise on screen.
    public void setRotate(int deg) {
        rotate = deg;
    }

    public void setRotateDx(int d) {
        // Java's % keeps the sign of the sum: 350+20 gives 10, and 10-30 gives -20.
        rotate = (rotate + d) % 360;
    }

    public void setbFollowContentMode(boolean b) {
        followContent = b;
    }

    public void setMirror(boolean h, boolean v) {
        mirrorH = h;
        mirrorV = v;
    }

    public void setLimtScale(float min, float max) {
        minScale = min;
        maxScale = max;
        // Re-limits the current zoom, e.g. scale 3 with a new max of 2 becomes 2.
        setScale(scale);
    }

    public void setScale(float f) {
        // The lower bound is applied last, so if min exceeds max the result is minScale.
        scale = Math.max(minScale, Math.min(maxScale, f));
    }

    public float getScale() {
        return scale;
    }

    public void setVr3d(boolean b) {
        vr3d = b;
        requestRender();
    }

    // On: the picture's rows sway sideways along a wave that moves with phase (radians).
    public void setWaterRipple(boolean on, float phase) {
        ripple = on;
        ripplePhase = phase;
    }

    public int getCurFps() {
        long now = System.currentTimeMillis();
        synchronized (frameTimes) {
            // Drops timestamps older than one second, so the count left is the number of frames in
            // the last second.
            while (!frameTimes.isEmpty() && now - frameTimes.peek() > 1000)
                frameTimes.poll();
            return frameTimes.size();
        }
    }

    // Two fingers zoom by the change of their distance.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Every action is reported before pinch handling, including single-finger touches.
        if (mGestureCbk != null)
            mGestureCbk.lxEglViewTouchEvenCbk(this, action);
        if (event.getPointerCount() == 2) {
            float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                pinchSpan = span;
                pinchScale = scale;
            } else if (action == MotionEvent.ACTION_MOVE && pinchSpan > 0) {
                setScale(pinchScale * span / pinchSpan);
                requestRender();
                if (mGestureCbk != null)
                    mGestureCbk.lxEglViewScaleChangeCbk(this, action);
            }
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        render(canvas, getWidth(), getHeight());
    }

    private void render(Canvas c, int w, int h) {
        // Clears to black first, so letterbox bands and the case with no frame yet show black.
        c.drawColor(Color.BLACK);
        Bitmap bm = bitmap;
        if (bm == null)
            return;
        if (vr3d) {
            // VR gives the right half w - w/2 so odd widths are fully covered, e.g. 1281 splits
            // into 640 and 641.
            drawPicture(c, bm, 0, w / 2, h);
            drawPicture(c, bm, w / 2, w - w / 2, h);
        } else {
            drawPicture(c, bm, 0, w, h);
        }
    }

    private void drawPicture(Canvas c, Bitmap bm, int left, int w, int h) {
        int bw = bm.getWidth();
        int bh = bm.getHeight();
        float deg = rotate;
        // The turned picture's bounding box is stretched over the part, or fitted into it.
        double r = Math.toRadians(deg);
        // e.g. a 640x480 bitmap turned 90 degrees has a 480x640 box; in a 1280x720 part sx=2.667
        // and sy=1.125, and follow mode uses 1.125 for both.
        float sx = (float) (w / (Math.abs(bw * Math.cos(r)) + Math.abs(bh * Math.sin(r))));
        float sy = (float) (h / (Math.abs(bw * Math.sin(r)) + Math.abs(bh * Math.cos(r))));
        if (followContent)
            sx = sy = Math.min(sx, sy);
        c.save();
        c.clipRect(left, 0, left + w, h);
        // Canvas transforms apply to the drawing in reverse order: the bitmap is centred on the
        // origin, turned, scaled (negative for mirroring, in screen axes), then moved to the
        // part's centre.
        c.translate(left + w / 2f, h / 2f);
        c.scale(sx * scale * (mirrorH ? -1 : 1), sy * scale * (mirrorV ? -1 : 1));
        c.rotate(deg);
        // With ripple the bitmap is drawn as 24 horizontal strips, each shifted by its own dx;
        // without it, one strip with dx 0 covers the whole bitmap.
        int rows = ripple ? 24 : 1;
        float phase = ripplePhase;
        for (int i = 0; i < rows; i++) {
            // Integer division spreads the rows evenly, e.g. bh 480 gives 20 rows per strip.
            int y0 = bh * i / rows;
            int y1 = bh * (i + 1) / rows;
            // The shift is at most 3% of the bitmap width, and neighbouring strips sit 0.8 rad
            // apart on the wave.
            float dx = ripple ? bw * 0.03f * (float) Math.sin(phase + i * 0.8f) : 0;
            c.drawBitmap(bm, new Rect(0, y0, bw, y1), new RectF(dx - bw / 2f, y0 - bh / 2f, dx + bw / 2f,
                    y1 - bh / 2f), paint);
        }
        c.restore();
    }

    public void snapshot(int w, int h, int type, String path) {
        snapshot(w, h, type, path, null);
    }

    // Draws the picture as shown at w x h: saved as JPEG to path when given, handed to cbk when given.
    public void snapshot(int w, int h, int type, String path, SnapshotCbk cbk) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Rendered through the same path as the screen, so the snapshot shows every current effect
        // at w x h.
        render(new Canvas(bm), w, h);
        BitmapUtil.saveJpeg(bm, path);
        if (cbk != null) {
            int[] pixels = new int[w * h];
            bm.getPixels(pixels, 0, w, 0, 0, w, h);
            // errCode is always 0 and bpp 32; the pixels are ARGB ints, row by row, w per row.
            cbk.onSnapshotCbk(0, w, h, 32, pixels, path);
        }
    }

    // Returns 0, or -2 when the encoder refuses the size. The panel's track (recMode) is its audio.
    public int startARecord(int w, int h, int recMode, String path, boolean b, lxHwEncoder.ErrCallback errCbk) {
        lxHwEncoder enc;
        try {
            enc = new lxHwEncoder(w, h, lxMvView.getTrackPath(getContext(), recMode), path);
        } catch (Exception e) {
            // On failure nothing is changed, and any encoder already set stays set.
            return -2;
        }
        enc.mErrCbk = errCbk;
        recW = w;
        recH = h;
        // Start time that getRecTimeMs measures from.
        recStartMs = System.currentTimeMillis();
        // Published after recW and recH are set, so a render pass that sees the encoder also sees
        // its size.
        encoder = enc;
        return 0;
    }

    public void stopRecord() {
        lxHwEncoder enc = encoder;
        // Cleared before destroy, so a later render pass no longer draws into the encoder.
        encoder = null;
        if (enc != null)
            enc.destroy();
    }

    public int getRecState() {
        lxHwEncoder enc = encoder;
        // 0 when not recording, otherwise whatever the encoder reports.
        return enc == null ? 0 : enc.getRecordState();
    }

    public long getRecTimeMs() {
        return encoder == null ? 0 : System.currentTimeMillis() - recStartMs;
    }
}
