/*
 * Shows live video from a connected flying camera, sends flight-control packets to it, and records
 * video or takes photos of the rendered view. Device frames arrive in onFrameCbk, are decoded,
 * turned and mirrored into eglView, and some are passed to a hand-gesture detector on a worker
 * thread whose votes can start recording or take a photo. A loop thread started in onCreate wakes
 * about every millisecond: it refreshes effects, the record timer and the fps text, times out
 * voice commands, and calls sendControlFrame roughly every 50 ms. That packet mixes slider values,
 * palm or person tracking offsets and voice commands. onResume registers the activity as the
 * manager's listeners and onPause clears them, and voice recognition is loaded lazily by
 * SpeechAssetsTask the first time the speaker button is held.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lcfld.s2fpv.R;
import com.lgProLib.lxDrawView;
import com.lgProLib.lxGesture;
import com.briviLio.lxConfig;
import com.briviLio.lxEglView;
import com.briviLio.lxPro;
import com.briviLio.midea.lxHwEncoder;
import com.renberio.camtechfpv.lxCtrlView.lxBasicView;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;
import com.renberio.camtechfpv.lxCtrlView.lxMvView;
import com.renberio.camtechfpv.lxCtrlView.lxRectView;
import com.renberio.camtechfpv.myview.lx2bSlider;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import unnamed.AnimUtil;
import unnamed.AppUtil;
import unnamed.CtrlPacket;
import unnamed.DateFormats;
import unnamed.FileUtil;
import unnamed.FpvDevice;
import unnamed.FpvManager;
import unnamed.LayoutUtil;
import unnamed.LogUtil;
import unnamed.MediaUtil;
import unnamed.PalmTracker;
import unnamed.ScreenUtil;
import unnamed.SpUtil;

/**
 * One instance serves as callback for the views, the video surface, the encoder, the device
 * manager and the tilt sensor, so all of those events meet in this activity's fields.
 */
@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class NewControlActivity extends Activity implements RecognitionListener, lxEglView.SnapshotCbk, lxMvView.Callback,
        lxEglView.GestureCbk, lxRectView.Callback, lxHwEncoder.ErrCallback, FpvManager.CmdListener,
        FpvManager.StateListener, FpvManager.FrameListener, FpvManager.DataListener, lx2bSlider.Callback,
        lxCtrlView.Callback, SensorHelper.Callback {
    private static final String LOG_TAG = "NewControlActivity";
    // Request code for the microphone permission; onRequestPermissionsResult compares against it,
    // while storage and location use the literal codes 1 and 2.
    private final int micRequestCode = 100;
    // Message id posted to uiHandler after a delay; handling it sets snapshotReady again, which
    // lets onFrameCbk feed the next frame to gesture detection.
    private final int resumeSnapshotMsg = 200;
    // Volatile because onDestroy clears it on the UI thread while the control loop thread reads it
    // on each pass.
    volatile boolean running = false;
    private lxCtrlView ctrlView;
    private lxMvView mvView;
    private lxEglView eglView;
    private FrameLayout ctrlContainer = null;
    private lx2bSlider vlcSlider;
    private TextView debugTexts;
    private TextView debugText;
    private TextView testBtnView;
    private TextView timeBtnView;
    private lxGesture gesture = null;
    private lxDrawView drawView = null;
    private lxRectView rectView;
    private FrameLayout qrTestView;
    private EditText qrQ1Edit;
    private EditText qrQ2Edit;
    private EditText qrTh1Edit;
    private EditText qrTh2Edit;
    private Button qrOkButton;
    private String videoPath = "";
    boolean bDebugBtn = false;
    // Shared manager instance; this activity sets itself as its state, command, frame and data
    // listener in onResume and clears them in onPause.
    private FpvManager ctrl = FpvManager.getInstance();
    // Reused on every control tick; sendControlFrame overwrites each field it uses before building
    // the byte frame.
    private CtrlPacket ctrlData = new CtrlPacket();
    private TextView fpsText = null;
    private Bitmap startBitmap = null;
    // Set to 1 once the location request (code 2) is granted.
    private int locationPerm = 0;
    // Holds the last result of the storage permission check, or 1 after a grant for request code
    // 1.
    private int storagePerm = 0;
    // Last display rotation seen by the orientation listener; starting at 0, which matches
    // Surface.ROTATION_0, the first event in the natural orientation is ignored.
    private int lastRotation = 0;
    private OrientationEventListener orientationListener = null;
    // Created while the activity is constructed, so its messages are handled on the main thread;
    // only resumeSnapshotMsg does anything.
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == resumeSnapshotMsg)
                snapshotReady = true;
        }
    };
    private SensorHelper orientationHelper = null;
    // Starts true, so the first press of the test button calls ctrl.start() and the second calls
    // ctrl.stop().
    private boolean controlToggle = true;
    // When not null, its x and y replace the manager's capture size as the first size tried when
    // recording starts.
    private PointF touchPoint = null;
    // Reset frames still to send while the on/off button is off; resetTickCounter sets it back to
    // 10, which at one frame per 50 ms tick is about half a second of resets.
    private int resetCounter = 10;
    private int gestureCount = 0;
    // Lets the Fld-protocol branch send exactly one all-zero 8-byte frame after the reset frames
    // run out; it is set again when control is switched on or a reset frame is sent.
    private boolean sendingNeutral = true;
    // Size in pixels of the last shown frame, after the width/height swap for rotated small
    // frames; used for the under-320 small-frame test and for capture sizes.
    private final PointF frameSize = new PointF(640f, 480f);
    private Bitmap lastFrame = null;
    // 区域点击
    private boolean clickArmed = false;
    // 0:未点击, 1:点击后匹配中, 2:匹配成功，进入跟随
    private int clickState = 0;
    // Set while the tracker reports a followed target (callback code 301); makes sendControlFrame
    // steer yaw from palmOffset and take the elevator from speedYPct.
    private boolean followingPerson = false;
    // Hysteresis flag for the vertical follow offset: it turns on beyond +0.09 or −0.06 and turns
    // off only once the offset is back within ±0.06.
    private boolean yLocked = false;
    // Time of the last follow update; sendControlFrame uses follow offsets only while this is
    // under 200 ms old.
    private long followTimeMs = 0;
    private boolean palmTracking = false;
    // Averaged target centre relative to the frame centre, with x positive to the right and y
    // positive upward, in fractions of the frame.
    private final PointF palmOffset = new PointF(0, 0);
    // Ring of the four latest target centres; averagePalm treats an entry near (0,0) as empty, so
    // cleared slots do not pull the average to the centre.
    private final PointF[] palmHistory = new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};
    private int historyIndex = 0;
    // Time of the last palm update; palm steering applies only while this is under 200 ms old.
    private long palmTimeMs = 0;
    // Starts at −1 so the first record state reported by the device is always applied to the
    // button.
    private int lastRecState = -1;
    // Edge latch so a device button held across several serial frames takes only one photo; any
    // other button value clears it.
    private boolean picPressed = false;
    // Edge latch for the record toggle, cleared the same way as picPressed.
    private boolean recPressed = false;
    // At most one frame is handed to gesture detection at a time: cleared when one is taken, set
    // again by resumeSnapshotMsg after 300, 1000 or 2000 ms.
    private boolean snapshotReady = true;
    // Slot of gestureHistory last written; detectGesture advances it before writing, modulo the
    // smaller of historyLen and the array length.
    private int gestureIndex = 0;
    private int historyLen = 4;
    // Class ids of recent detections; only the first historyLen slots are used even though the
    // array holds ten.
    private int[] gestureHistory = new int[10];
    // Required hit counts chosen by ctrl.usePrimaryThreshold; detectGesture sets both to 1 for
    // frames whose shorter side is under 720 pixels and to 2 otherwise.
    private int gestureMinHitsA = 2;
    private int gestureMinHitsB = 2;
    private SpeechRecognizer recognizer = null;
    // True when the language string resource equals "zh"; selects the Chinese model, dictionary
    // and the "admin" grammar search.
    private boolean useChinese = false;
    // −1 or +1 after a backward or forward voice command; the loop thread sets it back to 0 two
    // seconds later.
    private int speedSign = 0;
    // −1 or +1 after a left or right voice command, reset to 0 by the loop thread after two
    // seconds like speedSign.
    private int turnDir = 0;

    // Formats a duration as MM:SS for the record label. Example: 125000 ms gives m = 2, s = 5, so
    // "02:05"; minutes do not wrap at 60, so 3723000 ms gives "62:03".
    private static String formatDuration(long ms) {
        long s = ms / 1000 % 60;
        long m = ms / 60000;
        String M = (m < 10) ? ("0" + m) : ("" + m);
        String S = (s < 10) ? ("0" + s) : ("" + s);
        return M + ":" + S;
    }

    // Recomputes mirroring from the control view's default for the current frame size and redraws;
    // the result does not depend on the button value passed in.
    private void refreshMirrorState(boolean mirrorOn) {
        if (eglView != null) {
            boolean isSmallFrame = Math.min(frameSize.x, frameSize.y) < 320f;
            boolean defaultMirror = ctrlView.getMirrorState(isSmallFrame);
            applyMirror(isSmallFrame, defaultMirror, defaultMirror);
            eglView.requestRender();
        }
    }

    // Takes the longer display side as screen width and the shorter as height, so the layout
    // assumes landscape whichever way the display currently reports; sizes are scaled from a
    // design canvas of designWidth by designHeight.
    private void layoutViews() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        MyApplication.screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
        MyApplication.screenHeight = Math.min(dm.widthPixels, dm.heightPixels);
        // A slider 240 design units wide takes 240/designWidth of the real screen width; its
        // height is 8% of the screen height.
        int iMSlderWid = (int) (MyApplication.screenWidth * (240d / MyApplication.designWidth));
        int iMSlderHei = (int) (MyApplication.screenHeight * 0.08);
        // cx is the centre between the two debug buttons and rr their side length, both scaled
        // from design units by screen width.
        float cx = MyApplication.screenWidth * (448f / MyApplication.designWidth);
        float rr = MyApplication.screenWidth * (72f / MyApplication.designWidth);
        AppUtil.layoutView(0, 0, MyApplication.screenWidth, MyApplication.screenHeight, ctrlView);
        // Placed one full screen width to the right, so the effect panel starts off screen until
        // onEffectBtnClick slides it in.
        AppUtil.layoutView(MyApplication.screenWidth, 0, MyApplication.screenWidth, MyApplication.screenHeight, mvView);
        // 显示状态托浏条
        LayoutUtil.setFrame((MyApplication.screenWidth / 2 - iMSlderWid) / 2
                , 94D / MyApplication.designHeight * MyApplication.screenHeight
                , iMSlderWid, iMSlderHei, vlcSlider);
        // 显示fps文本
        LayoutUtil.setFrame(0
                , MyApplication.screenHeight * 0.12f
                , MyApplication.screenWidth
                , MyApplication.screenHeight * 0.1
                , fpsText);
        // Text fills 70% of the label height, which is 10% of the screen height.
        fpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.screenHeight * 0.1f * 0.7f);
        // Right padding of 11% of the width keeps the end-aligned fps text away from the right
        // edge.
        fpsText.setPadding(0, 0, (int) (MyApplication.screenWidth * 0.11), 0);
        // 显示调试文本框
        LayoutUtil.setFrame(0
                , MyApplication.screenHeight * 0.45f
                , MyApplication.screenWidth
                , MyApplication.screenHeight * 0.3
                , debugTexts);
        LayoutUtil.setFrame(0, MyApplication.screenHeight * 0.75f, MyApplication.screenWidth, MyApplication.screenHeight * 0.1, debugText);
        // 显示test btn
        LayoutUtil.setFrame(cx - rr / 2 - 5
                , MyApplication.screenHeight * (94D / MyApplication.designHeight) + rr + 10
                , rr, rr, testBtnView);
        LayoutUtil.setFrame(cx + rr / 2 + 5
                , MyApplication.screenHeight * (94D / MyApplication.designHeight) + rr + 10
                , rr, rr, timeBtnView);
        debugTexts.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (MyApplication.screenHeight * 0.03));
        debugText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (MyApplication.screenHeight * 0.03));
        testBtnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (MyApplication.screenHeight * 0.05));
        timeBtnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (MyApplication.screenHeight * 0.035));
        // The test panel is a fixed 100 by 350 pixels, not scaled, centred vertically at 20% of
        // the width; its five 70-pixel rows stack to exactly 350.
        LayoutUtil.setFrame(MyApplication.screenWidth * 0.2f
                , (MyApplication.screenHeight - 350f) / 2
                , 100, 350
                , qrTestView);
        LayoutUtil.setFrame(0, 0, 100, 70, qrQ1Edit);
        qrQ1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
        LayoutUtil.setFrame(0, 70, 100, 70, qrQ2Edit);
        qrQ2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
        LayoutUtil.setFrame(0, 140, 100, 70, qrTh1Edit);
        qrTh1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
        LayoutUtil.setFrame(0, 210, 100, 70, qrTh2Edit);
        qrTh2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
        LayoutUtil.setFrame(0, 280, 100, 70, qrOkButton);
        qrOkButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (70 * 0.35));
    }

    // With a connected device that supports mirroring, each axis of the view is mirrored when
    // exactly one of the device's flag bit and the requested value is set, so the device's own
    // mirror is undone or completed rather than doubled. Bit 0 drives horizontal and bit 1
    // vertical. Example: device bit 0 set and hMirror true gives no view mirror; device bit 0
    // clear and hMirror true gives a view mirror.
    private void applyMirror(boolean isSmallFrame, boolean hMirror, boolean vMirror) {
        if (ctrl.isConnected() && ctrl.isMirrorSupported()) {
            // getMirrorFlags receives the inverse of the small-frame test.
            int mirrorState = ctrl.getMirrorFlags(!isSmallFrame);
            boolean mirror0 = (mirrorState & 1) != 0;
            boolean mirror1 = (mirrorState & 2) != 0;
            if (eglView != null)
                eglView.setMirror(!mirror0 == hMirror, !mirror1 == vMirror);
        } else {
            if (eglView != null)
                eglView.setMirror(hMirror, vMirror);
        }
    }

    // Runs on SpeechAssetsTask's background thread. Any earlier recognizer is detached, stopped
    // and shut down before a new one is built, and the grammar search names set here must match
    // the names restartRecognition starts listening with.
    private void initRecognizer(File assetsDir) throws IOException {
        String langCode = getString(R.string.SpeekerLanguage);
        useChinese = !TextUtils.isEmpty(langCode) && langCode.equals("zh");
        String relAmPath = useChinese ? "/" : ("/en-us-ptm/");
        String relDicPath = useChinese ? "/9635.dic" : ("/en-us-ptm/5779.dic");
        if (recognizer != null) {
            recognizer.removeListener(this);
            recognizer.stop();
            recognizer.shutdown();
        }
        // Builds a pocketsphinx recognizer from the acoustic model folder and dictionary under the
        // synced asset directory; raw logs go to that same directory.
        recognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(assetsDir, relAmPath))
                .setDictionary(new File(assetsDir, relDicPath))
                .setRawLogDir(assetsDir).getRecognizer();
        // Chinese uses admin.gram at the asset root; English uses enadmin.gram inside the English
        // model folder.
        if (useChinese) {
            File gramFile = new File(assetsDir, "admin.gram");
            // grammar
            recognizer.addGrammarSearch("admin", gramFile);
        } else {
            File gramFile = new File(assetsDir, relAmPath + "enadmin.gram");
            recognizer.addGrammarSearch("adminEn", gramFile);
        }
    }

    // Returns 1 if granted or below API 23, 0 if a request was launched or askUser is false, −1 if
    // the settings dialog was shown. The stored flag defaults to true and is set false after the
    // first request. The settings dialog appears only when that flag is false and no rationale is
    // due.
    public int requestPermissionIfNeeded(String permission, int requestCode, boolean askUser) {
        // Stays 0 when the permission is missing and askUser is false, meaning nothing was shown.
        int result = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 1;
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            result = 1;
        } else if (askUser) {
            // 将当前是否已经向用户申请过指定的权限保存在SharedPreference
            Object bAsk = SpUtil.get(this, permission, true);
            // Anything stored that is not a Boolean counts as false, as if the permission had been
            // asked for before.
            boolean isAsk = (bAsk instanceof Boolean) && (boolean) bAsk;
            // 检查是否应该向用户解释权限用途，即用户是否拒绝过当前权限
            boolean bExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            // Short tag used only in the log line below.
            String pName = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ? "WR" :
                    (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ? "FL" : "OT");
            LogUtil.debug(LOG_TAG, "RequestPower[%s]: 没有权限，向用户申请权限  解释:%d  首次:%d", pName, bExplain ? 1 : 0, isAsk ? 1 : 0);
            // The stored flag separates a first request from a later one: after a first request
            // with no rationale due, the settings dialog is shown instead of another request.
            if (!bExplain && !isAsk) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.tip_openPermission));
                // The negative button, labelled with the yes text, opens the app settings; the
                // positive one, labelled with the no text, only closes the dialog.
                dialog.setNegativeButton(getString(R.string.tip_YesBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtil.openAppSettings(NewControlActivity.this);
                    }
                });
                dialog.setPositiveButton(getString(R.string.tip_NoBtn), null);
                dialog.create().show();
                result = -1;
            } else {
                // Recording that a request was made here is what lets a later call reach the
                // settings dialog.
                if (isAsk)
                    SpUtil.put(this, permission, false);
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
        return result;
    }

    // Returns true only when recording started; onRecordBtnClick shows the returned value on the
    // button. Up to API 28 the storage permission must be granted first, otherwise this returns
    // false while the request is pending.
    private boolean startRecording() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && (storagePerm = requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, true)) != 1) {
            return false;
        }
        // Recording starts only with a connected device and an idle recorder; getRecState() 0 is
        // idle.
        if(ctrl.isConnected() && eglView.getRecState()==0) {
            // The manager chooses the capture size from the current frame size; a set touchPoint
            // overrides it.
            Point pt = ctrl.getCaptureSize((int) frameSize.x, (int) frameSize.y, false, false);
            if (touchPoint != null)
                pt = new Point((int) touchPoint.x, (int) touchPoint.y);
            if (pt == null)
                return false;
            String dirPath = FileUtil.getAlbumDir(this, lxConfig.eRecordFolder);
            FileUtil.makeDirs(dirPath);
            Date date = new Date();
            String timestamp = DateFormats.FILE_TIME.format(date);
            File videoFile = new File(dirPath, timestamp + ".mp4");
            videoPath = videoFile.getAbsolutePath();
            // The device is told recording is on before the encoder starts, and told off again
            // only if every size is refused.
            ctrl.setRecording(true);
            // A return of −2 means the size was refused; the chain then falls back from 4096×2160
            // down to 1280×720, and pt is updated to the size accepted. Any other return value
            // counts as started; when every size is refused, the camera is told recording is off.
            if (eglView.startARecord(pt.x, pt.y, mvView.recMode, videoPath, false, NewControlActivity.this) == -2) {
                if (eglView.startARecord(4096, 2160, mvView.recMode, videoPath, false, NewControlActivity.this) == -2) {
                    if (eglView.startARecord(3840, 2160, mvView.recMode, videoPath, false, NewControlActivity.this) == -2) {
                        if (eglView.startARecord(2560, 1440, mvView.recMode, videoPath, false, NewControlActivity.this) == -2) {
                            if (eglView.startARecord(1920, 1080, mvView.recMode, videoPath, false, NewControlActivity.this) == -2) {
                                if (eglView.startARecord(1280, 720, mvView.recMode, videoPath, false, NewControlActivity.this) == -2) {
                                    ctrl.setRecording(false);
                                    Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
                                    return false;
                                } else {
                                    pt.x = 1280;
                                    pt.y = 720;
                                }
                            } else {
                                pt.x = 1920;
                                pt.y = 1080;
                            }
                        } else {
                            pt.x = 2560;
                            pt.y = 1440;
                        }
                    } else {
                        pt.x = 3840;
                        pt.y = 2160;
                    }
                } else {
                    pt.x = 4096;
                    pt.y = 2160;
                }
            }
            // Writes a preview image next to the video, scaled so its shorter side is 480.
            // Example: 1920x1080 gives scale 0.444, so an 853x480 image at videoPath plus ".pic".
            float scale = 480F / Math.min(pt.x, pt.y);
            eglView.snapshot((int) (pt.x * scale), (int) (pt.y * scale), 1, videoPath + ".pic");
            MyApplication.playSound(4, 0);

            return true;
        }else{
            AppUtil.showToast(NewControlActivity.this, getString(R.string.plsConnect));
            return false;
        }
    }

    // Does nothing unless eglView reports a recording. After stopping, the file is added to the
    // gallery through MediaUtil from Android 10 on, or through a media-scanner broadcast on older
    // versions, and videoPath is cleared.
    private void stopRecording() {
        if (eglView.getRecState() != 0) {
            ctrl.setRecording(false);
            eglView.stopRecord();
            if (!TextUtils.isEmpty(videoPath)) {
                // 关闭录像后，向相册发送图片存在广播
                MyApplication.playSound(5, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaUtil.saveToGallery(NewControlActivity.this, new File(videoPath));
                } else {
                    try {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            videoPath = null;
        }
    }

    // Same storage gate as startRecording; the photo is named after the formatted current time and
    // saved at the capture size the manager chooses.
    private void takeSnapshot() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && (storagePerm = requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, true)) != 1) {
            return;
        }
        if(!ctrl.isConnected()){
            AppUtil.showToast(this, getString(R.string.plsConnect));
            return;
        }
        String dirPath = FileUtil.getAlbumDir(this, lxConfig.ePhotoFolder);
        FileUtil.makeDirs(dirPath);
        Date date = new Date();
        String timestamp = DateFormats.FILE_TIME.format(date);
        String fileName = timestamp + ".jpg";
        File outputImage = new File(dirPath, fileName);
        String path = outputImage.getAbsolutePath();
        Point pt = ctrl.getCaptureSize((int) frameSize.x, (int) frameSize.y, true, true);
        eglView.snapshot(pt.x, pt.y, 1, path);
        // The device is notified of the photo, then a sound and a toast confirm it.
        ctrl.notifySnapshot(1);
        MyApplication.playSound(1, 0);
        Toast.makeText(this, getString(R.string.snapshot), Toast.LENGTH_SHORT).show();
    }

    // Only logs; true means the display is at 270 degrees.
    public void logOrientation(boolean isHori) {
        LogUtil.info(LOG_TAG, "横屏[%d]", isHori ? 1 : 0);
    }

    // Returns 1 if granted, 0 if a request was launched or askUser is false. Returns −1 when the
    // permission was asked for before and the platform reports no rationale (asking again is
    // refused); the stored flag is the one requestPermissionIfNeeded keeps.
    public int checkPermission(String permission, int reqPCode, boolean askUser) {
        // Unlike requestPermissionIfNeeded, there is no API-level shortcut here; the result
        // depends only on the current grant.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return 1;
        } else {
            LogUtil.warn(LOG_TAG, "RequestPower: 没有权限，%s用户申请权限", askUser ? "向" : "不向");
            if (askUser) {
                // A missing flag reads as true, so the first call always requests; afterwards it
                // requests again only when the platform says a rationale is due.
                if (Boolean.TRUE.equals(SpUtil.get(this, permission, true))
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    SpUtil.put(this, permission, false);
                    ActivityCompat.requestPermissions(this, new String[]{permission}, reqPCode);
                } else {
                    return -1;
                }
            }
        }
        return 0;
    }

    // Reads a non-negative or negative integer from a text field, giving 0 for a null field, empty
    // text or text that does not parse. Example: "12" gives 12, "-5" gives −5, "12a" gives 0.
    private int parseIntField(EditText field) {
        if (field == null)
            return 0;
        String s = field.getText().toString();
        if (TextUtils.isEmpty(s))
            return 0;
        int d = 0;
        try {
            d = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return d;
    }

    @Override
    public void onMirrorBtnClick(lxBasicView view, boolean state) {
        refreshMirrorState(state);
    }

    @Override
    public void onTrackPalmCbk(int code, PalmTracker.Box box) {
        if (code == 200) {
            palmTimeMs = System.currentTimeMillis();
            historyIndex = (historyIndex + 1) % palmHistory.length;
            // Treats the box as fractions of the frame with y growing downward and turns its
            // centre into an offset from the frame centre with y growing upward. Example: left
            // 0.6, right 0.8, top 0.2, bottom 0.4 gives (0.2, 0.2).
            palmHistory[historyIndex].set((box.left + box.right) / 2 - 0.5f, 0.5f - (box.top + box.bottom) / 2);
            PointF u = averagePalm();
            rectView.setSrcRect(box.left, box.top, box.right, box.bottom);
            float dx = Math.abs(box.left - box.right) / 2;
            float dy = Math.abs(box.top - box.bottom) / 2;
            // Draws a box of the detected size around the averaged centre, converted back to
            // top-down fractions, so the marker moves as smoothly as the steering offset.
            rectView.setRect(u.x + 0.5f - dx, 0.5f - u.y - dy, u.x + 0.5f + dx, 0.5f - u.y + dy);
            palmOffset.set(u);
            palmTracking = true;
        } else if (code == 201) {
            clearPalmHistory();
            palmOffset.set(0, 0);
            palmTracking = false;
            rectView.setSrcRect(0, 0, 0, 0);
            rectView.setRect(0, 0, 0, 0);
        } else if (code == 300) {
            // clickState 2 stops the loop thread's 1500 ms timeout for an unmatched click.
            clickState = 2;
            clearPalmHistory();
            palmOffset.set(0, 0);
            rectView.clear();
        } else if (code == 301) {
            followTimeMs = System.currentTimeMillis();
            historyIndex = (historyIndex + 1) % palmHistory.length;
            palmHistory[historyIndex].set((box.left + box.right) / 2 - 0.5f, 0.5f - (box.top + box.bottom) / 2);
            PointF tt = averagePalm();
            rectView.setSrcRect(box.left, box.top, box.right, box.bottom);
            float dx = Math.abs(box.left - box.right) / 2;
            float dy = Math.abs(box.top - box.bottom) / 2;
            rectView.setRect(tt.x + 0.5f - dx, 0.5f - tt.y - dy, tt.x + 0.5f + dx, 0.5f - tt.y + dy);
            palmOffset.set(tt);
            followingPerson = true;
            clickState = 2;
        } else if (code == 302) {
            followingPerson = false;
            clickState = 0;
            clearPalmHistory();
            palmOffset.set(0, 0);
            rectView.clear();
            // The toast is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowing));
                }
            });
        } else if (code == 303){
            followingPerson = false;
            clickState = 0;
            clearPalmHistory();
            ctrl.stopFollow();
            palmOffset.set(0, 0);
            rectView.clear();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowfailed));
                }
            });
        }
    }

    @Override
    public void onStateCbk(FpvDevice device, FpvDevice.State state) {
        if (state == FpvDevice.State.Ed) {
            if (device != null)
                device.start();
            if (ctrlView != null)
                ctrlView.resetState(false);
            resetTickCounter();
        } else if (state == FpvDevice.State.Dis) {
            if (ctrlView != null)
                ctrlView.setRecordBtnState(false);
        }
    }

    @Override
    public void onFldSdkCmdCbk(FpvDevice device, int nCmdId, String json) {
        // Only command id 0 with a JSON body is handled. A photo key with any number triggers a
        // snapshot. The record button follows the device only when the reported state
        // changes; lastRecState starts at −1, so the first report always applies.
        if (nCmdId == 0 && !TextUtils.isEmpty(json)) {
            try {
                JSONObject j = new JSONObject(json);
                // A missing command key yields −1, which is compared against the device callback
                // id below.
                int cmdId = j.has(lxPro.lxCmd.keyCmd()) ? j.getInt(lxPro.lxCmd.keyCmd()) : -1;
                if (cmdId == lxPro.lgDevCbk.getKId()) {
                    if (j.has(lxPro.lgDevCbk.keyDevCbkPic())) {
                        // A value that is not a number throws and takes no photo.
                        j.getInt(lxPro.lgDevCbk.keyDevCbkPic());
                        takeSnapshot();
                    }
                    if (j.has(lxPro.lgDevCbk.keyDevCbkRec())) {
                        int iRecord = j.getInt(lxPro.lgDevCbk.keyDevCbkRec());
                        // Repeated reports of the same state are ignored, so a user's manual
                        // button change is not overwritten on every report.
                        if (lastRecState != iRecord) {
                            lastRecState = iRecord;
                            ctrlView.setRecordBtnState(iRecord == 1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEffectBtnClick(lxBasicView view) {
        // Shifts the effect panel left by its width and the controls right by the same amount;
        // onMvViewClose applies the opposite offsets.
        slideView(-mvView.getWidth(), 0f, 200L, mvView);
        slideView(mvView.getWidth(), 0f, 200L, ctrlView);
    }

    @Override
    public void onFilesBtnClick(lxBasicView view) {
        ctrlView.setRecordBtnState(false);
        Intent intent = new Intent(this, FilesActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackBtnClick(lxBasicView view) {
        // Unlike the system back key, this path also stops the device before finishing.
        ctrlView.setRecordBtnState(false);
        ctrl.stop();
        finish();
    }

    @Override
    public void onRawDataCbk(FpvDevice device, byte[] dat) {
    }

    @Override
    public boolean onSpeakerBtnClick(boolean isHolding) {
        if (isHolding) {
            int ret = checkPermission(Manifest.permission.RECORD_AUDIO, micRequestCode, true);
            // 提示用户
            if (ret == 0) {
                return false;
            }
            // 开启权限
            if (ret == -1) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.micPermissionRqTip));
                dialog.setNegativeButton(getString(R.string.tip_YesBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtil.openAppSettings(NewControlActivity.this);
                    }
                });
                dialog.setPositiveButton(getString(R.string.tip_NoBtn), null);
                dialog.create().show();
                return false;
            }
            // 语音识别
            if (recognizer == null) {
                startSpeechInit();
            } else {
                restartRecognition();
            }
        } else {
            stopListening();
        }
        return true;
    }

    private void startSpeechInit() {
        new SpeechAssetsTask(this).execute();
    }

    // Counts how many of the used history slots hold the given class and compares with the active
    // minimum, never less than 1. Example: slots [0, 2, 2, 0], class 2 and a minimum of 2 give 2
    // hits, so true.
    private boolean isGestureConfirmed(int handClass) {
        int hits = 0;
        int n = Math.min(historyLen, gestureHistory.length);
        for (int i = 0; i < n; i++) {
            if (gestureHistory[i] == handClass) {
                hits++;
            }
        }
        int minHits = ctrl.usePrimaryThreshold() ? gestureMinHitsA : gestureMinHitsB;
        int req = Math.max(minHits, 1);
        return hits >= req;
    }

    @Override
    public void onInfoCbk(FpvManager.Info info) {
        // Info can arrive before the views exist.
        if (ctrlView == null)
            return;
        applyViewType(ctrl.isFldProtocol() && ctrl.isFldReady());
    }

    private void clearGestureHistory() {
        // Resets the write position as well, so the next detection goes to slot 1.
        gestureIndex = 0;
        for (int i = 0; i < gestureHistory.length; i++) {
            gestureHistory[i] = 0;
        }
    }

    @Override
    public void onSnapshotBtnClick(lxBasicView view) {
        takeSnapshot();
    }

    // Holds the same lock as averagePalm so an average is never taken over a half-cleared ring.
    private void clearPalmHistory() {
        synchronized (palmHistory) {
            historyIndex = 0;
            for (int i = 0; i < palmHistory.length; i++) {
                palmHistory[i].set(0f, 0f);
            }
        }
    }

    @Override
    public void onLockBtnClick(lxBasicView view, boolean state) {
        applyOrientationLock(state);
    }

    @Override
    public void lxEglViewScaleChangeCbk(lxEglView view, int i) {
        ctrlView.updateScale(view.getScale(), i);
    }

    @Override
    public void lxEglViewTouchEvenCbk(lxEglView view, int nAction) {
    }

    @Override
    public void lxHwEncoderErrorCbk(lxHwEncoder encoder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onUavSrlDataCbk(FpvDevice device, byte[] dat) {
        if (dat == null || dat.length < 1) {
            return;
        }
        byte tag = dat[0];
        if (tag == 0) {
            AppUtil.logBytes("onUavSrlDataCbk", true, dat, dat.length);
            if (dat.length == 2 && dat[1] == 113) {
                takeSnapshot();
            } else if (dat.length == 2 && dat[1] == 114) {
                ctrlView.setRecordBtnState(!ctrlView.getRecordBtnState());
            } else if (dat.length > 5 && dat[1] == 102 && dat.length > dat[2]) {
                byte buttonField = dat[5];
                if (buttonField == 2) {
                    if (!picPressed) {
                        picPressed = true;
                        takeSnapshot();
                    }
                } else if (buttonField == 4) {
                    if (!recPressed) {
                        recPressed = true;
                        ctrlView.setRecordBtnState(!ctrlView.getRecordBtnState());
                    }
                } else {
                    picPressed = false;
                    recPressed = false;
                }
            }
        }
    }

    // Averages the ring's non-empty entries; an entry with both coordinates within 0.01 of zero
    // counts as empty, and with none left the result is (0,0). Example: (0.2, 0.1), (0.1, 0.1) and
    // two cleared slots give (0.15, 0.1).
    private PointF averagePalm() {
        float sx = 0;
        float sy = 0;
        int count = 0;
        synchronized (palmHistory) {
            for (PointF pt : palmHistory) {
                if (Math.abs(pt.x) < 0.01 && Math.abs(pt.y) < 0.01) {
                    continue;
                }
                sx += pt.x;
                sy += pt.y;
                count++;
            }
        }
        if (count > 0) {
            sx /= count;
            sy /= count;
        }
        return new PointF(sx, sy);
    }

    @Override
    public void onScaleChange(lxBasicView view, float f) {
        // Pinch changes from the control view are ignored until the video view exists.
        if (eglView == null)
            return;
        eglView.setScale(f);
        eglView.requestRender();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutViews();
    }

    // Click handler for the test button; true after toggling stops the device, false starts it and
    // resets the controls.
    public void onControlClick(View v) {
        if (v.getId() == R.id.testBtn) {
            controlToggle = !controlToggle;
            if (controlToggle) {
                ctrl.stop();
            } else {
                ctrl.start();
                ctrlView.resetState(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ScreenUtil.init(this);
        setContentView(R.layout.activity_control);
        startBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.startbg);

        // 监听屏幕方向
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation = ((WindowManager) NewControlActivity.this
                        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                        .getRotation();
                if (lastRotation == rotation) {
                    return;
                }

                lastRotation = rotation;
                // 横屏
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    logOrientation(rotation == Surface.ROTATION_270);
                }
            }
        };
        // Sensors that cannot report orientation leave the listener disabled.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        // 控件绑定
        bindViews();
        layoutViews();
        orientationHelper = new SensorHelper(this);
        gesture = new lxGesture(this);
        ctrl.onCreate(savedInstanceState);
        resetTickCounter();
        // 模拟手柄操作的线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                long effectMsTime = 0;
                long speedMsTime = 0;
                long recVideoMsTime = 0;
                long fpsMsTime = 0;
                long turnMsTime = 0;
                long followCheckTime = 0;
                long sendMsTime = 0;
                running = true;
                while (running) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        break;
                    }
                    long now = System.currentTimeMillis();
                    // 动画刷新
                    if (now - effectMsTime > 25) {
                        if(eglView!=null && mvView!=null){
                            boolean ripple = mvView.getWaterRippleFilter();
                            boolean roll = mvView.getBRoll();
                            eglView.setbFollowContentMode(roll);
                            if(ripple) mvView.setWaterRippleAddSpeed(0.1f);
                            if(roll) eglView.setRotateDx(1);
                            if(ripple||roll)eglView.requestRender();
                        }
                        effectMsTime = now;
                    }
                    // 点击之后长时间没动作的话，取消
                    if(clickState == 1){
                        if(now - followCheckTime > 1500){
                            clickState = 0;
                            followingPerson = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowTimeOut));
                                }
                            });
                         }
                    }else{
                        followCheckTime = now;
                    }
                    // While recState is 2, the elapsed time label is refreshed about three times a
                    // second.
                    if (eglView!=null && eglView.getRecState()==2) {
                        if (now - recVideoMsTime > 330) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String st = formatDuration(eglView.getRecTimeMs());
                                    ctrlView.setRecordText(st);
                                }
                            });
                            recVideoMsTime = now;
                        }
                    } else {
                        recVideoMsTime = now;
                    }
                    // 刷新帧率
                    if (now - fpsMsTime > 250) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fpsText.setText((ctrl.isConnected() ? eglView
                                        .getCurFps() : 0)
                                        + " fps");
                            }

                        });
                        fpsMsTime = now;
                    }
                    // 语音前后
                    if (speedSign != 0) {
                        if (now - speedMsTime > 2000) {
                            speedSign = 0;
                        }
                    } else {
                        speedMsTime = now;
                    }
                    // 语音拐弯
                    if (turnDir != 0) {
                        if (now - turnMsTime > 2000) {
                            turnDir = 0;
                        }
                    } else {
                        turnMsTime = now;
                    }
                    // Control frames go out when more than 50 ms have passed, so at most about 20
                    // per second.
                    if (now - sendMsTime > 50) {
                        sendControlFrame();
                        sendMsTime = now;
                    }
                }
            }
        }).start();
    }

    // Sends only when connected and in control mode 1. With the on/off button off, up to
    // resetCounter fixed reset frames go out one per tick, then the Fld protocol gets a single
    // zero frame and nothing more is sent. resetCounter is refilled only by resetTickCounter, so a
    // later off period without a state callback sends just that zero frame.
    private void sendControlFrame() {
        if (ctrl.isConnected() && ctrl.getCtrlMode() == 1) {
            if (!ctrlView.getOnoffBtnState()) {
                if (resetCounter > 0) {
                    resetCounter--;
                    byte[] resetFrame = new byte[]{102, (byte) 0x80, (byte) 0x80, (byte) 0x80,
                            (byte) 0x80, 64, 64, (byte) 153};
                    ctrl.send(resetFrame);
                    sendingNeutral = true;
                } else if (ctrl.isFldProtocol() && sendingNeutral) {
                    sendingNeutral = false;
                    ctrl.send(new byte[8]);
                }
                return;
            } else {
                sendingNeutral = true;
            }
            long now = System.currentTimeMillis();
            boolean handFlowState = ctrlView.getHandFlowState();
            // 0.5 is stick centre for every axis.
            float throttlePct = 0.5f;
            float yawPct = 0.5f;

            // 语音拐弯
            float turnXPct = turnDir < 0 ? 0.25f : (turnDir > 0 ? 0.75f : 0.5f);
            // 语音速度
            float speedYPct = speedSign < 0 ? 0.25f : (speedSign > 0 ? 0.75f : 0.5f);

            // Palm steering: a dead zone of ±0.035 vertically and ±0.03 horizontally, then centred
            // at 0.5 and clamped to 0.38–0.62 for yaw and 0.25–0.7 for throttle. Example: offset
            // (0.2, −0.1) gives yaw 0.67 clamped to 0.62 and throttle 0.435.
            if (palmTracking && (now - palmTimeMs) < 200) {
                float deltaY = palmOffset.y;
                if (deltaY > 0.035f) {
                    deltaY = deltaY - 0.035f;
                } else if (deltaY < -0.035f) {
                    deltaY = deltaY + 0.035f;
                } else {
                    deltaY = 0.0f;
                }
                float dyPct = deltaY + 0.5f;
                // 手掌检测
                float deltaX = palmOffset.x;
                if (deltaX > 0.03f) {
                    deltaX = deltaX - 0.03f;
                } else if (deltaX < -0.03f) {
                    deltaX = deltaX + 0.03f;
                } else {
                    deltaX = 0.0f;
                }
                float dxPct = deltaX + 0.5f;

                dxPct = dxPct > 0.62f ? 0.62f : (dxPct < 0.38f ? 0.38f : dxPct);
                dyPct = dyPct > 0.7f ? 0.7f : (dyPct < 0.25f ? 0.25f : dyPct);
                throttlePct = dyPct;
                yawPct = dxPct;

            } else if (followingPerson && (now - followTimeMs) < 200) {
                float deltaY1 = palmOffset.y;

                if (deltaY1 > 0.09f || deltaY1 < -0.06f) {
                    yLocked = true;
                }
                if (deltaY1 <= 0.06f && deltaY1 >= -0.06f) {
                    yLocked = false;
                }

                if (deltaY1 > 0.06f) {
                    deltaY1 = deltaY1 - 0.06f;
                } else if (deltaY1 < -0.06f) {
                    deltaY1 = deltaY1 + 0.06f;
                } else {
                    deltaY1 = 0.0f;
                }
                float dyPct1 = (yLocked ? deltaY1 : 0f) + 0.5f;
                // 手掌检测
                float deltaX1 = palmOffset.x;
                if (deltaX1 > 0.045f) {
                    deltaX1 = deltaX1 - 0.045f;
                } else if (deltaX1 < -0.045f) {
                    deltaX1 = deltaX1 + 0.045f;
                } else {
                    deltaX1 = 0.0f;
                }
                float dxPct1 = deltaX1 + 0.5f;
                dxPct1 = dxPct1 > 0.7f ? 0.7f : (dxPct1 < 0.3f ? 0.3f : dxPct1);
                throttlePct = 0.5f;
                yawPct = dxPct1;
            }
            // Hand-flow mode uses the palm throttle and yaw; following also takes yaw from
            // tracking. A voice turn replaces aileron, and following or a voice speed replaces
            // elevator, so following without a spoken command keeps elevator at 0.5.
            this.ctrlData.throttle = handFlowState ? throttlePct : ctrlView.getTrSliderYpercent();
            this.ctrlData.yaw = handFlowState || followingPerson ? yawPct : ctrlView.getTrSliderXpercent();
            this.ctrlData.aileron = turnDir != 0 ? turnXPct : ctrlView.getEaSliderXpercent() + ctrlView.getPathPercentX();
            this.ctrlData.elevator = followingPerson || speedSign != 0 ? speedYPct : ctrlView.getEaSliderYpercent() + ctrlView.getPathPercentY();
            this.ctrlData.tTuning = ctrlView.getTTuningVpercent();
            this.ctrlData.rTuning = ctrlView.getRTuningVpercent();
            this.ctrlData.aTuning = ctrlView.getATuningVpercent();
            this.ctrlData.eTuning = ctrlView.getETuningVpercent();
            this.ctrlData.up = ctrlView.getUpBtnState();
            this.ctrlData.down = ctrlView.getDownBtnState();
            this.ctrlData.stop = ctrlView.getStopBtnState();
            this.ctrlData.roll = ctrlView.getRollBtnState();
            this.ctrlData.back = ctrlView.getBackBtnState();
            this.ctrlData.headless = ctrlView.getHeadlessBtnState();
            this.ctrlData.gyroCheck = ctrlView.getGyoCheckBtnState();
            this.ctrlData.headlight = ctrlView.getHlBtnState();
            // The speed level is forced to 0 while following or in hand-flow mode.
            this.ctrlData.speed = followingPerson || handFlowState ? 0 : ctrlView.getSpeedBtnState();
            this.ctrlData.handFlow = handFlowState;
            this.ctrlData.following = followingPerson;
            // The same Fld flag picks the frame layout and is passed to the roll and checksum
            // helpers, so they write at offsets that match the built frame.
            int fld = ctrl.isFldProtocol() && ctrl.isFldReady() ? 1 : 0;
            byte[] ctrlBytes;
            if (fld != 0) {
                ctrlBytes = this.ctrlData.buildFld();
            } else {
                ctrlBytes = this.ctrlData.build();
            }
            // XY 翻滚方向
            int xyRoll = ctrlView.getXyRollFlag();
            // −2 and 2 write 0x00 and 0xff into the Y roll byte, −1 and 1 into the X roll byte;
            // any other value leaves the frame as built.
            switch (xyRoll) {
                case -2:
                    this.ctrlData.setRollY(ctrlBytes, (byte) 0x00, fld);
                    break;
                case -1:
                    this.ctrlData.setRollX(ctrlBytes, (byte) 0x00, fld);
                    break;
                case 1:
                    this.ctrlData.setRollX(ctrlBytes, (byte) 0xff, fld);
                    break;
                case 2:
                    this.ctrlData.setRollY(ctrlBytes, (byte) 0xff, fld);
                    break;
            }
            // Filled after the roll bytes are written, so it covers the final frame.
            this.ctrlData.fillChecksum(ctrlBytes, fld);
            ctrl.send(ctrlBytes);
        }
    }

    private void resetTickCounter() {
        // Queues ten reset frames for sendControlFrame's next off period.
        resetCounter = 10;
    }

    @Override
    public void onDestroy() {
        ctrlView.release();
        orientationListener.disable();
        // Lets the loop thread leave its while loop; it exits within one pass.
        running = false;
        stopListening();
        if (recognizer != null)
            recognizer.shutdown();
        super.onDestroy();
    }

    @Override
    public void onEndOfSpeech() {
        // Restarts right away, so recognition keeps running between phrases until stopListening
        // detaches it; onError and onTimeout do the same.
        restartRecognition();
    }

    @Override
    public void onError(Exception e) {
        restartRecognition();
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
    }

    @Override
    public void onPause() {
        ctrlView.setOnoffBtnState(ctrlView.getOnoffBtnState());
        ctrl.onPause();
        // Clearing every listener means manager, sensor, tracker and gesture events no longer
        // reach the paused activity; onResume sets them again.
        ctrl.stateListener = null;
        ctrl.cmdListener = null;
        ctrl.frameListener = null;
        orientationHelper.callback = null;
        ctrl.dataListener = null;
        rectView.callback = null;
        eglView.mGestureCbk = null;
        ctrlView.setRecordBtnState(false);
        // The device is told recording is off and is stopped, matching the record button just
        // turned off.
        ctrl.setRecording(false);
        ctrl.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the first granted entry; the requests here ask for one permission at a time, so
        // that entry is the only one.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1) {
                    storagePerm = 1;
                } else if (requestCode == 2) {
                    locationPerm = 1;
                } else if (requestCode == micRequestCode) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        startSpeechInit();
                }
                break;
            }
        }
    }

    // Both calls are needed even when already listening: stop ends the current search, then the
    // grammar search named in initRecognizer starts again and the activity is attached as
    // listener.
    private void restartRecognition() {
        if (recognizer == null)
            return;
        recognizer.stop();
        recognizer.startListening(useChinese ? "admin" : "adminEn");
        recognizer.addListener(this);
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            String text = hypothesis.getHypstr();
            if (TextUtils.isEmpty(text))
                return;
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            try {
                if (ctrlView != null) {
                    if (text.equals("起飞") || text.equals("fly")) {
                        ctrlView.setUpBtnState(true);
                    } else if (text.equals("降落") || text.equals("land")) {
                        ctrlView.setDownBtnState(true);
                    } else if (text.equals("向后") || text.equals("backward")) {
                        speedSign = -1;
                    } else if (text.equals("向前") || text.equals("forward")) {
                        speedSign = 1;
                    } else if (text.equals("向右") || text.equals("right")) {
                        turnDir = 1;
                    } else if (text.equals("向左") || text.equals("left")) {
                        turnDir = -1;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ctrl.onResume();
        ctrl.stateListener = this;
        ctrl.cmdListener = this;
        ctrl.frameListener = this;
        ctrl.dataListener = this;
        orientationHelper.callback = this;
        rectView.callback = this;
        eglView.mGestureCbk = this;
        if (ctrl.isConnected()) {
            ctrl.start();
            ctrlView.resetState(false);
        }
        if (!ctrl.isConnected() && eglView != null) {
            eglView.set(startBitmap);
            frameSize.set(startBitmap.getWidth(), startBitmap.getHeight());
            eglView.setRotate(0);
            eglView.requestRender();
        }
        applyViewType(ctrl.isFldProtocol() && ctrl.isFldReady());
        boolean isSmallFrame = Math.min(frameSize.x, frameSize.y) < 320f;
        boolean mirror = ctrlView.getMirrorBtnState();
        applyMirror(isSmallFrame, mirror, mirror);
    }

    @Override
    public void onSnapshotCbk(int errCode, int width, int height, int bpp, int[] pixels, String szBmpPath) {
        // Only in-memory captures, which come with a null path from onFrameCbk, go to gesture
        // detection; captures written to a file are photos or recording previews and are ignored.
        if (ctrlView != null && ctrlView.getGestureBtnState()) {
            if (szBmpPath != null)
                return;
            if (errCode != 0) {
                // Detection resumes after the usual 300 ms, as after a frame with no gesture.
                snapshotReady = false;
                uiHandler.sendEmptyMessageDelayed(resumeSnapshotMsg, 300);
                return;
            }
            detectGesture(new IntPixelFrame(pixels, 1), width, height);
        }
    }

    @Override
    public void onTimeout() {
        restartRecognition();
    }

    @Override
    public boolean onRecordBtnClick(lxBasicView view, boolean state) {
        try {
            if (state) {
                state = startRecording();
            } else {
                stopRecording();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtil.showToast(NewControlActivity.this, getString(R.string.enableFail));
            // The button and the camera follow whether the view records.
            state = eglView.getRecState() != 0;
            ctrl.setRecording(state);
        }
        return state;
    }

    // The control and effect views are built in code and placed in the same container, with the
    // effect view sharing eglView. The debug widgets stay hidden while bDebugBtn is false, and the
    // start image is shown so a frame size exists before any device frame.
    private void bindViews() {
        ctrlContainer = findViewById(R.id.ctrlView);
        drawView = findViewById(R.id.ActMainlxDrawView);
        drawView.setVisibility(View.GONE);
        eglView = findViewById(R.id.sView);
        // The video view redraws by itself; requestRender calls elsewhere ask for an extra frame
        // right away.
        eglView.bAutoRander = true;
        // Zoom is kept between 1.0 and 5.9.
        eglView.setLimtScale(1.0f, 5.9f);
        rectView = findViewById(R.id.track_RectView);
        rectView.setVisibility(View.GONE);
        ctrlView = new lxCtrlView(this);
        ctrlView.setCallback(this);
        ctrlContainer.addView(ctrlView);
        mvView = new lxMvView(this);
        mvView.callback = this;
        mvView.setGlView(eglView);
        ctrlContainer.addView(mvView);
        vlcSlider = findViewById(R.id.VLCSldier);
        vlcSlider.callback = this;
        debugTexts = findViewById(R.id.debugtexts);
        debugText = findViewById(R.id.debugtext);
        testBtnView = findViewById(R.id.testBtn);
        timeBtnView = findViewById(R.id.timeBtn);
        debugTexts.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The debug slider spans 0 to 120 and shows its title.
        vlcSlider.setRange(0f, 120f);
        vlcSlider.setValue(0f);
        vlcSlider.setTitleShow(true);
        if (!bDebugBtn) {
            vlcSlider.setVisibility(View.GONE);
            debugTexts.setVisibility(View.GONE);
            debugText.setVisibility(View.GONE);
            testBtnView.setVisibility(View.GONE);
            timeBtnView.setVisibility(View.GONE);
            debugTexts.setText("");
        }
        qrTestView = findViewById(R.id.setQRtestView);
        qrQ1Edit = findViewById(R.id.setQRtestQ1);
        qrQ2Edit = findViewById(R.id.setQRtestQ2);
        qrTh1Edit = findViewById(R.id.setQRtestTh1);
        qrTh2Edit = findViewById(R.id.setQRtestTh2);
        qrOkButton = findViewById(R.id.setQRtestOk);
        qrTestView.setVisibility(View.GONE);
        // Sends the four test values to the manager, each 0 when its field is empty or not a
        // number.
        qrOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctrl.setQrTestParams(
                        parseIntField(qrQ1Edit),
                        parseIntField(qrQ2Edit),
                        parseIntField(qrTh1Edit),
                        parseIntField(qrTh2Edit));
            }
        });
        eglView.set(startBitmap);
        eglView.setRotate(0);
        frameSize.set(startBitmap.getWidth(), startBitmap.getHeight());
        // Red, end-aligned (scroll 1), and hidden until made visible.
        fpsText = createOverlayText(this,
                ctrlContainer,
                "",
                0xFFFF0000,
                1);
        fpsText.setVisibility(View.GONE);
    }

    // The sign of scroll chooses alignment: negative aligns to the start, positive to the end,
    // zero centres; the new view is added to the layout and returned for later layout.
    public TextView createOverlayText(Context context, FrameLayout layout, String text, int color, int scroll) {
        TextView output = new TextView(context);
        output.setTextColor(color);
        output.setText(text);
        output.setGravity(scroll < 0 ? (Gravity.START | Gravity.CENTER_VERTICAL)
                : (scroll > 0 ? (Gravity.END | Gravity.CENTER_VERTICAL) : Gravity.CENTER));
        layout.addView(output);
        return output;
    }

    @Override
    public void onlxRectViewClickCbk(PointF ptPercent) {
        // A tap starts a follow request only when armed and idle; clickState 1 then waits for the
        // tracker's match or the loop's 1500 ms timeout.
        if (clickArmed && clickState == 0) {
            clickState = 1;
            ctrl.startFollow(ptPercent.x, ptPercent.y);
        }
    }

    @Override
    public void onAccelerateCallback(float x, float y) {
        // Tilt drives the sticks only while the gyro button is on.
        if (ctrlView == null || !ctrlView.getGyoBtnState()) {
            return;
        }
        int rotation = ((WindowManager) NewControlActivity.this
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // At 270 degrees both axes are negated, so tilting works the same in either landscape
        // direction.
        if (Surface.ROTATION_270 == rotation) {
            x = -x;
            y = -y;
        }
        // Readings within ±1 are ignored; the rest are scaled ×10 around 50. Example: y = 2.5
        // gives X 75; x = −3 gives Y 80. No clamp is applied here.
        float degX = (y < 1 && y > -1) ? 0 : y;
        float degY = (x < 1 && x > -1) ? 0 : x;
        degX = -degX * 10;
        degY = degY * 10;
        ctrlView.setGyroPercent(50f - degX, 50f - degY);
    }

    @Override
    public void onVrBtnClick(lxBasicView view, boolean state) {
        if (eglView != null) {
            eglView.setVr3d(state);
            mvView.setSplit(state ? 1 : 0);
        }
    }

    @Override
    public void onlx2bSliderValueChange(lx2bSlider slider) {
    }

    @Override
    public void onMvViewClose(lxMvView view) {
        // The control view's split state is set from the effect panel before the panel slides back
        // out.
        int split = mvView.getSplit();
        this.ctrlView.setSplitState(split == 1);
        slideView(mvView.getWidth(), 0f, 200L, mvView);
        slideView(-mvView.getWidth(), 0f, 200L, ctrlView);
    }

    @Override
    public void onFrameCbk(FpvDevice device, lxPro.lgFrameInFo cInFo) {
        if (device == null || cInFo == null)
            return;

        // Roll mode is applied before the frame, so the view decides how to fit this frame.
        eglView.setbFollowContentMode(mvView.getBRoll());

        int w = cInFo.W;
        int h = cInFo.H;
        switch (cInFo.FrameType) {
            case 0:
                break;
            case 1:
                Bitmap frameBitmap = BitmapFactory.decodeByteArray(cInFo.FrameBuf, 0, cInFo.FrameBuf.length);
                // Undecodable bytes drop the frame without changing frameSize.
                if (frameBitmap == null)
                    return;
                if (eglView != null) {
                    lastFrame = frameBitmap;
                    w = lastFrame.getWidth();
                    h = lastFrame.getHeight();
                    // Frames with a shorter side under 320 that the device reports as vertical are
                    // turned −90 degrees and their width and height swapped; in roll mode the
                    // rotation is left alone.
                    boolean isSmallFrame = Math.min(h, w) < 320;
                    boolean isVerTrans = device.isVertical();
                    if (!mvView.getBRoll()) {
                        if (!isSmallFrame || !isVerTrans) {
                            eglView.setRotate(0);
                        } else {
                            eglView.setRotate(-90);
                            int t = w;
                            w = h;
                            h = t;
                        }
                    }
                    boolean defaultMirror = ctrlView.getMirrorState(isSmallFrame);
                    applyMirror(isSmallFrame, defaultMirror, defaultMirror);
                    eglView.set(frameBitmap);
                    eglView.requestRender();
                }

                // Feeds a frame to gesture detection only when none is pending, hand-flow mode is
                // off and the gesture button is on.
                if (snapshotReady && !ctrlView.getHandFlowState() && ctrlView.getGestureBtnState()) {
                    snapshotReady = false;
                    // With mirroring on, the rendered (mirrored) view is captured so the detector
                    // sees what the user sees, scaled so the shorter side is 480. Otherwise the
                    // decoded bitmap pixels are copied directly in native byte order, turned as
                    // shown when w and h were swapped above, so they match w x h.
                    if (ctrlView.getMirrorBtnState()) {
                        // Example: a 640x360 frame gives scale 1.333, so an 853x480 capture.
                        float scale = 480F / Math.min(w, h);
                        eglView.snapshot((int) (w * scale), (int) (h * scale), 1, null, this);
                    } else {
                        Matrix turn = new Matrix();
                        turn.setRotate(w == frameBitmap.getWidth() ? 0 : -90);
                        Bitmap shown = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), turn, false);
                        // Bitmaps decoded with default options are 4 bytes per pixel, so the int
                        // array holds one pixel per entry, width times height in all.
                        ByteBuffer buf = ByteBuffer.allocate(shown.getByteCount());
                        buf.order(ByteOrder.nativeOrder());
                        shown.copyPixelsToBuffer(buf);
                        ((Buffer) buf).rewind();
                        IntBuffer intBuf = buf.asIntBuffer();
                        int[] inPixels = new int[intBuf.remaining()];
                        intBuf.get(inPixels);
                        detectGesture(new IntPixelFrame(inPixels, 1), w, h);
                    }
                }
                break;
            case 2:
                if (eglView != null) {
                    eglView.set(cInFo.FrameBuf, w, h);
                    eglView.requestRender();
                }
                break;
        }
        if (w > 0 && h > 0) {
            frameSize.set(w, h);
        }
    }

    private void applyOrientationLock(boolean isLocked) {
        // Tilt control of orientation is active only while locked.
        orientationHelper.setEnabled(isLocked);
        // Locking fixes the current landscape side, with 270 degrees giving reverse landscape and
        // anything else normal landscape; unlocking lets the user's setting choose between the two
        // landscape sides.
        if (isLocked) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int defDisplayRotate = wm.getDefaultDisplay().getRotation();
            switch (defDisplayRotate) {
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
    }

    private void applyViewType(boolean fldMode) {
        ctrlView.setViewType(lxCtrlView.ViewType.elxCtrlViewTypeFld);
    }

    // Runs detection on a new thread per frame.
    private void detectGesture(final FrameBuffer frame, final int width, final int height) {
        // Empty frames and a missing detector are ignored; snapshotReady is then not set again
        // here.
        if (frame == null || width <= 0 || height <= 0)
            return;
        if (gesture == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<lxGesture.lxBox> detections = null;
                if (frame instanceof IntPixelFrame) {
                    detections = gesture.Detect(frame.getPixels(), width, height
                            , frame.getFormat() == 1);
                }
                // The index moves before the write, so after a clear slots 1 to 3 are filled and
                // the window is judged when slot 3 is written, with slot 0 still 0. Example: with
                // historyLen 4 and a low-resolution frame, one hit among three frames is enough;
                // otherwise two are needed.
                gestureIndex = (gestureIndex + 1) % Math.min(historyLen, gestureHistory.length);
                int classId = 0;
                if (detections != null && detections.size() > 0) {
                    // Only the first detection's class counts; no detection records 0.
                    classId = detections.get(0).classname;
                }
                gestureHistory[gestureIndex] = classId;
                boolean isLowRes = Math.min(width, height) < 720;
                gestureMinHitsA = isLowRes ? 1 : 2;
                gestureMinHitsB = isLowRes ? 1 : 2;
                long delayMs = 0;
                // Class 2 toggles recording and pauses detection for 2000 ms, class 3 takes a
                // photo and pauses for 1000 ms, and otherwise detection resumes after 300 ms. The
                // window is cleared after every judgement, matched or not.
                if (gestureIndex >= Math.min(historyLen, gestureHistory.length) - 1) {
                    if (isGestureConfirmed(2)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The record button is set on when idle and off when recording,
                                // which starts or stops through onRecordBtnClick.
                                ctrlView.setRecordBtnState(eglView
                                        .getRecState() == 0);
                            }
                        });
                        delayMs = 2000;
                    } else if (isGestureConfirmed(3)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                takeSnapshot();
                            }
                        });
                        delayMs = 1000;
                    }
                    clearGestureHistory();
                }
                if (delayMs > 0) {
                    // Always posted, so snapshotReady is set again even when nothing is
                    // recognized.
                    uiHandler.sendEmptyMessageDelayed(resumeSnapshotMsg, delayMs);
                } else {
                    uiHandler.sendEmptyMessageDelayed(resumeSnapshotMsg, 300);
                }
            }

        }).start();
    }

    // Animates a translation from 0 to the given offset over dur milliseconds.
    private void slideView(float dx, float dy, long dur, View view) {
        AnimUtil.translate(0, dx, 0, dy, dur, view, null, null);
    }

    private void stopListening() {
        // Detaching the listener first keeps the stop from triggering the restart in
        // onEndOfSpeech.
        if (recognizer != null) {
            recognizer.removeListener(this);
            recognizer.stop();
        }
    }

    // The only frame type detectGesture acts on; format 1 is passed to the detector as true.
    public static class IntPixelFrame extends FrameBuffer {

        public IntPixelFrame(int[] pixels, int format) {
            super(pixels, format);
        }

    }

    public abstract static class FrameBuffer {
        public byte[] rawBytes = null;
        public int[] pixels;
        public int format;

        public FrameBuffer(int[] inputPixels, int inputFormat) {
            pixels = inputPixels;
            format = inputFormat;
        }

        public int[] getPixels() {
            return pixels;
        }

        public int getFormat() {
            return format;
        }

    }

    // Loads speech assets off the UI thread, then reports back on it. The weak reference does not
    // keep a finished activity alive, and onPostExecute does nothing once the activity is gone.
    public static class SpeechAssetsTask extends AsyncTask<Void, Void, Exception> {
        private WeakReference<NewControlActivity> activityRef = null;

        public SpeechAssetsTask(NewControlActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                NewControlActivity activity = activityRef.get();
                Assets assets = new Assets(activity);
                File assetDir = assets.syncAssets();
                activity.initRecognizer(assetDir);
            } catch (IOException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            NewControlActivity activity = activityRef.get();
            if (activity == null)
                return;
            // On failure the recognizer is cleared, so the next hold tries setup again, and the
            // speaker button turns off; on success listening starts and the button turns on.
            if (result != null) {
                activity.recognizer = null;
                AppUtil.showToast(activity, activity.getString(R.string.speekerinitError) + ":" + result.getLocalizedMessage());
                result.printStackTrace();
                if (activity.ctrlView != null)
                    activity.ctrlView.setSpkerBtnState(false);
            } else {
                activity.restartRecognition();
                if (activity.ctrlView != null)
                    activity.ctrlView.setSpkerBtnState(true);
            }
        }
    }
}
