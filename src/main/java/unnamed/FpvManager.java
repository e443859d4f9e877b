/*
 * Keeps one FpvDevice for the current address, created in onResume and dropped in onPause, and
 * routes its messages to the listeners. The device's thread calls onState, onInfo, onCmd, onData
 * and onFrame. These move to the main thread through post and are dropped there if that device has
 * since been replaced. Sends from the app go through link, which still finds a paused device until
 * its closing post runs. init has to come before onCreate and onResume, because both use its
 * context.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.briviLio.lxPro;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The link to the drone's camera at the address of the settings "fpvHost" (default the Wi-Fi
 * gateway) and "fpvPort". Listeners are called on the main thread, except onTrackPalmCbk, which
 * comes from the tracker's thread.
 */
public class FpvManager {
    private static final String TAG = "FpvManager";
    /**
     * Daemon threads are used for the link's reader, the sender and the tracker, so none of them
     * keeps the process alive.
     */
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    };
    private static final FpvManager sInstance = new FpvManager();
    public volatile StateListener stateListener = null;
    public volatile CmdListener cmdListener = null;
    public volatile FrameListener frameListener = null;
    public volatile DataListener dataListener = null;
    private Context context;
    private Handler main;
    private volatile FpvDevice device = null;
    // The paused link, kept for the sends that follow onPause in the same callback.
    private volatile FpvDevice closing = null;
    // Set on the main thread once the listener has handled Ed, so the control loop sends nothing
    // before the activity has reset its controls.
    private volatile boolean connected = false;
    private PalmTracker tracker;
    /**
     * A single thread, so packets leave in the order they are sent, and the socket close queued by
     * onPause runs after all of them.
     */
    final ExecutorService sender = Executors.newSingleThreadExecutor(DAEMON);
    private final ExecutorService trackerThread = Executors.newSingleThreadExecutor(DAEMON);
    /**
     * True while the tracker is working on a frame.
     */
    private final AtomicBoolean tracking = new AtomicBoolean();

    public static FpvManager getInstance() {
        return sInstance;
    }

    public interface StateListener {
        void onStateCbk(FpvDevice device, FpvDevice.State state);

        void onInfoCbk(Info info);
    }

    public interface CmdListener {
        void onFldSdkCmdCbk(FpvDevice device, int nCmdId, String json);
    }

    public interface FrameListener {
        void onFrameCbk(FpvDevice device, lxPro.lgFrameInFo info);

        void onTrackPalmCbk(int code, PalmTracker.Box box);
    }

    public interface DataListener {
        void onRawDataCbk(FpvDevice device, byte[] dat);

        void onUavSrlDataCbk(FpvDevice device, byte[] dat);
    }

    // What the camera reported: its info message, a JSON object.
    public static class Info {
        private final String text;
        final JSONObject json;

        Info(String text) throws JSONException {
            this.text = text;
            json = new JSONObject(text);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    // Called by the application: the link reads its settings through this context.
    public void init(Context ctx) {
        // The application context outlives the activities that call onResume and onPause.
        context = ctx.getApplicationContext();
    }

    public void onCreate(Bundle savedInstanceState) {
        tracker = new PalmTracker(context);
    }

    public void onResume() {
        // Drops any earlier link first, so only one device reader ever runs.
        onPause();
        // Set before any device exists, so onPause and post always find a handler once a device
        // has been made.
        main = new Handler(Looper.getMainLooper());
        DhcpInfo dhcp = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int g = dhcp == null ? 0 : dhcp.gateway;
        // The gateway's first octet is in the low byte, so 0x0100A8C0 gives 192.168.0.1. The >>>
        // keeps the top byte positive, and 0 means there is no gateway.
        String gateway = g == 0 ? "" : String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                g & 0xff, g >> 8 & 0xff, g >> 16 & 0xff, g >>> 24);
        String host = (String) SpUtil.get(context, "fpvHost", gateway);
        // No address (no Wi-Fi): no camera to talk to.
        if (TextUtils.isEmpty(host))
            return;
        try {
            // The port setting defaults to 8800. The socket is made here, so a failure leaves
            // device null and there is no link.
            device = new FpvDevice(this, host, (Integer) SpUtil.get(context, "fpvPort", 8800));
            // This thread runs the device's own loop, which reads the socket.
            DAEMON.newThread(device).start();
        } catch (IOException e) {
            LogUtil.warn(TAG, "link to %s: %s", host, e);
        }
    }

    // Drops the link; what the caller sends right after this (recording off, video off) still goes
    // out, and the socket closes once it has.
    public void onPause() {
        FpvDevice d = device;
        device = null;
        connected = false;
        if (d == null)
            return;
        closing = d;
        // The post runs only after the current main-thread callback ends, so sends made in that
        // callback still reach closing through link. The close then queues on the sender behind
        // those sends.
        main.post(() -> {
            // A later pause may have put another device in closing, and that one has to be kept.
            if (closing == d)
                closing = null;
            sender.execute(d::close);
        });
    }

    private FpvDevice link() {
        FpvDevice d = device;
        // Falls back to the paused device, so the last sends made after onPause are not lost.
        return d != null ? d : closing;
    }

    public void start() {
        FpvDevice d = link();
        if (d != null)
            d.start();
    }

    public void stop() {
        FpvDevice d = link();
        if (d != null)
            d.stop();
    }

    public boolean isConnected() {
        return connected && device != null;
    }

    public void send(byte[] bytes) {
        FpvDevice d = link();
        if (d != null)
            d.send(lxPro.CTRL, bytes);
    }

    public Info getInfo() {
        FpvDevice d = device;
        // The info of a paused device is not used; the value is null until the camera's first
        // valid info message.
        return d == null ? null : d.info;
    }

    private int num(String key) {
        Info i = getInfo();
        // A missing info or a missing key reads as 0, so every flag below stays off until the
        // camera reports it.
        return i == null ? 0 : i.json.optInt(key);
    }

    public boolean isFldProtocol() {
        return num("fld") == 1;
    }

    public boolean isFldReady() {
        return num("ready") == 1;
    }

    public int getCtrlMode() {
        return num("mode");
    }

    public boolean isMirrorSupported() {
        return num("mirror") == 1;
    }

    // Bit 0 horizontal, bit 1 vertical; "flags" for the main camera, "flags2" for the other.
    public int getMirrorFlags(boolean mainCam) {
        return num(mainCam ? "flags" : "flags2");
    }

    public boolean usePrimaryThreshold() {
        return num("primary") == 1;
    }

    // The size the camera reports ("photo" or "video", as "WxH"), else w x h.
    public Point getCaptureSize(int w, int h, boolean photo, boolean b) {
        Info i = getInfo();
        // For example, "1280x720" gives 1280 by 720; an empty or one-part string, or one that is
        // not a number, falls back to w by h.
        String[] s = (i == null ? "" : i.json.optString(photo ? "photo" : "video")).split("x");
        try {
            return s.length == 2 ? new Point(Integer.parseInt(s[0]), Integer.parseInt(s[1])) : new Point(w, h);
        } catch (NumberFormatException e) {
            return new Point(w, h);
        }
    }

    public void setRecording(boolean b) {
        sendSet(lxPro.lgDevCbk.keyDevCbkRec(), b ? 1 : 0);
    }

    public void notifySnapshot(int n) {
        sendSet(lxPro.lgDevCbk.keyDevCbkPic(), n);
    }

    public void setQrTestParams(int q1, int q2, int th1, int th2) {
        sendSet("qr", new JSONArray().put(q1).put(q2).put(th1).put(th2));
    }

    private void sendSet(String key, Object value) {
        FpvDevice d = link();
        if (d == null)
            return;
        try {
            // The command object holds the set command's id under lxCmd's key, plus the one key
            // and its value; setQrTestParams, for example, sends its four numbers as one array.
            JSONObject j = new JSONObject().put(lxPro.lxCmd.keyCmd(), lxPro.lgStrSet.getKId()).put(key, value);
            d.send(lxPro.JSON, j.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            LogUtil.warn(TAG, "command %s: %s", key, e);
        }
    }

    // False while no camera is connected.
    public boolean startFollow(float x, float y) {
        if (!isConnected())
            return false;
        tracker.startFollow(x, y);
        return true;
    }

    public void stopFollow() {
        tracker.stopFollow();
    }

    // Runs on the main thread while d is still the link's device.
    private void post(FpvDevice d, Runnable r) {
        main.post(() -> {
            // A device replaced by onPause or onResume no longer reaches the listeners.
            if (d == device)
                r.run();
        });
    }

    void onState(FpvDevice d, FpvDevice.State s) {
        post(d, () -> {
            // Losing the link clears connected before the listener hears of it, so no control
            // frame goes out in the meantime.
            if (s != FpvDevice.State.Ed)
                connected = false;
            if (stateListener != null)
                stateListener.onStateCbk(d, s);
            connected = s == FpvDevice.State.Ed;
        });
    }

    void onInfo(FpvDevice d, Info info) {
        post(d, () -> {
            if (stateListener != null)
                stateListener.onInfoCbk(info);
        });
    }

    void onCmd(FpvDevice d, String json) {
        post(d, () -> {
            if (cmdListener != null)
                cmdListener.onFldSdkCmdCbk(d, 0, json);
        });
    }

    void onData(FpvDevice d, boolean serial, byte[] dat) {
        post(d, () -> {
            // Read once, so both checks use the same listener.
            DataListener l = dataListener;
            if (l != null && serial)
                l.onUavSrlDataCbk(d, dat);
            else if (l != null)
                l.onRawDataCbk(d, dat);
        });
    }

    // JPEG frames also go to the tracker, one at a time: frames that come while it is busy are skipped.
    void onFrame(FpvDevice d, lxPro.lgFrameInFo f) {
        if (f == null)
            return;
        // compareAndSet lets only one frame in while tracking is true; frames that arrive in the
        // meantime skip tracking but are still shown.
        if (f.FrameType == 1 && tracker != null && tracking.compareAndSet(false, true)) {
            trackerThread.execute(() -> {
                try {
                    // A frame that does not decode is skipped.
                    Bitmap b = BitmapFactory.decodeByteArray(f.FrameBuf, 0, f.FrameBuf.length);
                    if (b != null)
                        tracker.track(b, (code, box) -> {
                            FrameListener l = frameListener;
                            if (l != null)
                                l.onTrackPalmCbk(code, box);
                        });
                } finally {
                    // Cleared in finally, so a failing track does not stop tracking for good.
                    tracking.set(false);
                }
            });
        }
        post(d, () -> {
            if (frameListener != null)
                frameListener.onFrameCbk(d, f);
        });
    }
}
