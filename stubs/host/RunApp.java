/*
 * The app's host: starts NewControlActivity (or, with -Drun.activity=help, ActVideoHelp) from its
 * launcher intent under Robolectric, which stands in for the phone, and runs it for a number of
 * seconds, printing what the screen shows each second and saving a PNG of the screen at the end.
 * Like the phone, it starts the activities the app asks for, goes back when one finishes, creates
 * the surfaces of SurfaceViews, and plays the help clips (Robolectric's MediaPlayer decodes
 * nothing: each placeholder clip is taken to last 3 s; a call in a wrong state errs as on a phone),
 * reads the background tracks of a recording (host.Phone) and has an accelerometer. Run it with the
 * README's command; settings:
 *   -Drun.seconds=10            how long the app runs
 *   -Drun.port=40000            the camera stand-in's UDP port on 127.0.0.1
 *   -Drun.png=target/screen.png where the screenshot goes
 *   -Drun.files=target/run-files where the photos and videos taken are copied (the phone's storage
 *                               goes with the run)
 *   -Drun.actions="1 tap X Y; 2 hold X Y 1.5; 3 drag X1 Y1 X2 Y2; 4 hear fly; 5 tilt X Y;
 *                  6 pinch X Y FROM TO"
 *                               at second T: a tap, a press held for S seconds, a finger drag, a
 *                               phrase heard by the microphone, an accelerometer reading (x, y; z
 *                               9.8), or two fingers centred at X, Y moving apart from FROM to TO
 *                               pixels, at screen pixels (1280x720)
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briviLio.lxConfig;
import com.briviLio.lxEglView;
import com.briviLio.lxPro;
import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.NewControlActivity;
import com.renberio.camtechfpv.actOther.ActPlayerHelp;
import com.renberio.camtechfpv.actOther.ActVideoHelp;

import edu.cmu.pocketsphinx.SpeechRecognizer;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import unnamed.FileUtil;
import unnamed.FpvDevice;
import unnamed.FpvManager;
import unnamed.PalmTracker;
import unnamed.SpUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = Phone.Extractor.class)
public class RunApp {
    private static int frames = 0;

    // Counts the frames that reach the flying screen's listener.
    private static class FrameCounter implements FpvManager.FrameListener {
        private final FpvManager.FrameListener control;

        FrameCounter(FpvManager.FrameListener control) {
            this.control = control;
        }

        @Override
        public void onFrameCbk(FpvDevice device, lxPro.lgFrameInFo info) {
            frames++;
            control.onFrameCbk(device, info);
        }

        @Override
        public void onTrackPalmCbk(int code, PalmTracker.Box box) {
            control.onTrackPalmCbk(code, box);
        }
    }

    @Test
    public void run() throws Exception {
        SpUtil.put(RuntimeEnvironment.getApplication(), "fpvHost", "127.0.0.1");
        SpUtil.put(RuntimeEnvironment.getApplication(), "fpvPort", Integer.getInteger("run.port", 40000));
        // The user has allowed the microphone, as on a phone where voice control was set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((p, sp) -> sp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Phone.addTracks(RuntimeEnvironment.getApplication());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Class<? extends Activity> first = "help".equals(System.getProperty("run.activity"))
                ? ActVideoHelp.class : NewControlActivity.class;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lcfld.s2fpv", first.getName());
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(open(first, intent));
        List<String[]> actions = new ArrayList<>();
        for (String s : System.getProperty("run.actions", "").split(";")) {
            if (!s.trim().isEmpty())
                actions.add(s.trim().split("\\s+"));
        }
        long seconds = Long.getLong("run.seconds", 10);
        long start = System.currentTimeMillis();
        long nextPrint = 0;
        while (System.currentTimeMillis() - start < seconds * 1000) {
            float t = (System.currentTimeMillis() - start) / 1000f;
            // the flying screen sets its listener again each time it comes back
            FpvManager.FrameListener control = FpvManager.getInstance().frameListener;
            if (control != null && !(control instanceof FrameCounter))
                FpvManager.getInstance().frameListener = new FrameCounter(control);
            Activity top = stack.peek().get();
            View screen = top.getWindow().getDecorView();
            for (String[] act : new ArrayList<>(actions)) {
                if (Float.parseFloat(act[0]) > t)
                    continue;
                actions.remove(act);
                if (act[1].equals("hear")) {
                    SpeechRecognizer.hear(act[2]);
                    continue;
                }
                float[] v = new float[act.length];
                for (int i = 2; i < act.length; i++) {
                    v[i] = Float.parseFloat(act[i]);
                }
                if (act[1].equals("up")) {
                    Phone.touch(screen, MotionEvent.ACTION_UP, v[2], v[3]);
                    continue;
                }
                if (act[1].equals("tilt")) {
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                            new float[]{v[2], v[3], 9.8f}).build());
                    continue;
                }
                if (act[1].equals("pinch")) {
                    Phone.touch(screen, MotionEvent.ACTION_DOWN, v[2] - v[4] / 2, v[3]);
                    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    Phone.touch(screen, MotionEvent.ACTION_POINTER_DOWN | second, v[2] - v[4] / 2, v[3], v[2] + v[4] / 2, v[3]);
                    for (int i = 1; i <= 10; i++) {
                        float d = v[4] + (v[5] - v[4]) * i / 10;
                        Phone.touch(screen, MotionEvent.ACTION_MOVE, v[2] - d / 2, v[3], v[2] + d / 2, v[3]);
                    }
                    Phone.touch(screen, MotionEvent.ACTION_POINTER_UP | second, v[2] - v[5] / 2, v[3], v[2] + v[5] / 2, v[3]);
                    Phone.touch(screen, MotionEvent.ACTION_UP, v[2] - v[5] / 2, v[3]);
                    continue;
                }
                Phone.touch(screen, MotionEvent.ACTION_DOWN, v[2], v[3]);
                if (act[1].equals("drag")) {
                    for (int i = 1; i <= 10; i++) {
                        Phone.touch(screen, MotionEvent.ACTION_MOVE, v[2] + (v[4] - v[2]) * i / 10, v[3] + (v[5] - v[3]) * i / 10);
                    }
                    Phone.touch(screen, MotionEvent.ACTION_UP, v[4], v[5]);
                } else {
                    actions.add(new String[]{String.valueOf(t + (act[1].equals("hold") ? v[4] : 0)), "up", act[2], act[3]});
                }
            }
            // The main looper's clock moves only by these 20 ms idle steps, while the sleep lets
            // other threads run in wall-clock time; on a phone both advance together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The covered activity is only paused, whereas Android also stops an activity
                // hidden by a full-screen one; when it comes back it gets only resume, without the
                // restart and start Android would call.
                stack.peek().pause();
                stack.push(open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
                System.out.println("opened " + next.getComponent().getShortClassName());
            } else if (top.isFinishing()) {
                // On a phone the activity below resumes before the finishing one is stopped and
                // destroyed; here the finishing one is torn down completely first.
                stack.pop().pause().stop().destroy();
                System.out.println("closed " + top.getLocalClassName());
                if (stack.isEmpty())
                    break;
                stack.peek().resume();
            }
            if (t >= nextPrint && !stack.isEmpty()) {
                nextPrint++;
                top = stack.peek().get();
                String shows = top.getLocalClassName();
                if (top instanceof NewControlActivity) {
                    TextView fps = ReflectionHelpers.getField(top, "fpsText");
                    lxEglView egl = top.findViewById(R.id.sView);
                    shows += String.format(Locale.ENGLISH, "  fps text: \"%s\"  frames received: %d  recording state: %d (%d ms)",
                            fps.getText(), frames, egl.getRecState(), egl.getRecTimeMs());
                } else if (top instanceof ActPlayerHelp) {
                    shows += "  time: " + ((ActPlayerHelp) top).timeText.getText() + "  playing: " + ActPlayerHelp.playing;
                }
                System.out.printf(Locale.ENGLISH, "[%4.1fs] %s  last toast: %s%n", t, shows, ShadowToast.getTextOfLatestToast());
            }
        }
        View screen = stack.isEmpty() ? null : stack.peek().get().getWindow().getDecorView();
        if (screen == null)
            return;
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        File png = new File(System.getProperty("run.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
        for (String folder : new String[]{lxConfig.ePhotoFolder, lxConfig.eRecordFolder}) {
            File[] taken = new File(FileUtil.getAlbumDir(RuntimeEnvironment.getApplication(), folder)).listFiles();
            File to = new File(System.getProperty("run.files", "target/run-files"), folder);
            for (File f : taken == null ? new File[0] : taken) {
                to.mkdirs();
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("taken: " + new File(to, f.getName()) + " (" + f.length() + " bytes)");
            }
        }
    }

    private static ActivityController<? extends Activity> open(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        surfaces(c.get().getWindow().getDecorView());
        return c;
    }

    private static void surfaces(View v) {
        if (v instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                // Only surfaceCreated is called; Android follows it with surfaceChanged giving the
                // format and size, which this host never sends.
                cb.surfaceCreated(holder);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
