package unnamed;

import android.graphics.Point;
import android.os.Bundle;

import com.briviLio.lxPro;

// SKELETON (h2 replaces): the camera link.
public class FpvManager {
    private static final FpvManager sInstance = new FpvManager();
    public StateListener stateListener = null;
    public CmdListener cmdListener = null;
    public FrameListener frameListener = null;
    public DataListener dataListener = null;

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

    public static class Info {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean isConnected() {
        return false;
    }

    public void send(byte[] bytes) {
    }

    public Info getInfo() {
        return null;
    }

    public boolean isFldProtocol() {
        return false;
    }

    public boolean isFldReady() {
        return false;
    }

    public int getCtrlMode() {
        return 0;
    }

    public boolean isMirrorSupported() {
        return false;
    }

    public int getMirrorFlags(boolean mainCam) {
        return 0;
    }

    public boolean usePrimaryThreshold() {
        return true;
    }

    public Point getCaptureSize(int w, int h, boolean photo, boolean b) {
        return new Point(w, h);
    }

    public void setRecording(boolean b) {
    }

    public void notifySnapshot(int n) {
    }

    public void setQrTestParams(int q1, int q2, int th1, int th2) {
    }

    public boolean startFollow(float x, float y) {
        return false;
    }

    public void stopFollow() {
    }
}
