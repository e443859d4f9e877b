/*
 * Drives voice control through the pocketsphinx SpeechRecognizer: holding the mic button down
 * makes it listen, each heard command shows a toast, and commands send control frames. expect()
 * finds these frames in the camera's printed log in order. The tests also cover the microphone
 * permission flow, a failed recogniser setup followed by a retry, and the Chinese grammar. close()
 * runs after each test: it releases the mic, then tears the activity down, so no listener outlives
 * its test.
 */
package com.renberio.camtechfpv;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;

import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;

import java.io.File;

import edu.cmu.pocketsphinx.SpeechRecognizer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

// Voice control through the speaker button.
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private ActivityController<NewControlActivity> ctl;
    /**
     * One past the index of the last frame found; expect() searches from it, so frames must show
     * in order, and a frame seen twice is matched twice.
     */
    private int seen;

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
    }

    private NewControlActivity open() {
        return (ctl = Robolectric.buildActivity(NewControlActivity.class).setup()).get();
    }

    // No recogniser listens, no screen sends, into the next test.
    @After
    public void close() {
        if (ctl != null) {
            // Releasing the mic before destroy stops listening while the screen still exists.
            touch(ctl.get(), "mic", ACTION_UP);
            ctl.pause().stop().destroy();
        }
    }

    private static lxCtrlView ctrl(NewControlActivity a) {
        return ReflectionHelpers.getField(a, "ctrlView");
    }

    private static void touch(NewControlActivity a, String name, int... actions) {
        View v = ReflectionHelpers.getField(ctrl(a), name);
        for (int act : actions)
            ctrl(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, act, v.getLeft() + 5, v.getTop() + 5, 0));
    }

    // The speaker button: 1 on (listening), 0 off.
    private static int mic(NewControlActivity a) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ctrl(a), "mic"), "state");
    }

    // Says the word till it is heard: its toast shows.
    private static void say(String word) {
        // Clearing first stops a toast left over from the same word from counting.
        ShadowToast.reset();
        Cam.waitFor(() -> {
            if (word.equals(ShadowToast.getTextOfLatestToast()))
                return true;
            // The word is heard again on every poll, since a single hearing may arrive before the
            // recogniser is listening.
            SpeechRecognizer.hear(word);
            return false;
        }, 5000);
    }

    // Waits for the camera to get this frame after the last one waited for.
    private void expect(Cam cam, String hex) {
        int from = seen;
        // indexOf gives -1 when the frame is absent, so seen becomes 0 and the wait keeps polling.
        Cam.waitFor(() -> (seen = cam.printed().indexOf("ctrl: " + hex, from) + 1) > 0, 5000);
    }

    @Test
    public void wordsFlyTheDrone() throws Exception {
        grant();
        try (Cam cam = new Cam(Cam.folder(Cam.image(32, 24, 0, 0, 0, 0, 0, 0)), "fld=0")) {
            NewControlActivity a = cam.open();
            // The drone must be switched on before the word commands act on it.
            touch(a, "onoff", ACTION_DOWN, ACTION_UP);
            touch(a, "mic", ACTION_DOWN);
            say("fly");
            assertEquals(1, mic(a));
            expect(cam, "66 80 80 80 80 01 01 99");
            expect(cam, "66 80 80 80 80 00 00 99");
            say("land");
            expect(cam, "66 80 80 80 80 02 02 99");
            say("forward");
            say("right");
            expect(cam, "66 bf bf 80 80 00 00 99");
            // Timing starts once the forward and right frame shows and ends with the neutral
            // frame, which must come 1.5 to 5 s later.
            long t = System.currentTimeMillis();
            expect(cam, "66 80 80 80 80 00 00 99");
            t = System.currentTimeMillis() - t;
            assertTrue(t + " ms", t >= 1500 && t < 5000);
            say("backward");
            say("left");
            expect(cam, "66 40 40 80 80 00 00 99");
            ShadowToast.reset();
            // An unknown word must show no toast.
            SpeechRecognizer.hear("jump");
            Cam.idle(200);
            touch(a, "mic", ACTION_UP);
            // After the mic is released, "fly" is no longer acted on, so the latest toast stays
            // null.
            SpeechRecognizer.hear("fly");
            Cam.idle(200);
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void micPermission() {
        NewControlActivity a = open();
        // asked at the first press, then only the settings are offered
        touch(a, "mic", ACTION_DOWN, ACTION_UP);
        var first = shadowOf(a).getLastRequestedPermission();
        assertEquals(MIC, first.requestedPermissions[0]);
        // A second press without a rationale offers a dialog, whose negative button opens the
        // app's settings.
        touch(a, "mic", ACTION_DOWN, ACTION_UP);
        var d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.micPermissionRqTip), shadowOf(d).getTitle());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Once the rationale is due, the press asks again with request code 100.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        touch(a, "mic", ACTION_DOWN, ACTION_UP);
        var r = shadowOf(a).getLastRequestedPermission();
        assertNotSame(first, r);
        assertEquals(100, r.requestCode);
        assertEquals(MIC, r.requestedPermissions[0]);
        grant();
        // A granted result for code 100 starts listening, so the mic turns on.
        a.onRequestPermissionsResult(100, new String[]{MIC}, new int[]{PackageManager.PERMISSION_GRANTED});
        Cam.waitFor(() -> mic(a) == 1, 5000);
    }

    @Test
    public void failedSetupTurnsOffAndRetries() {
        grant();
        NewControlActivity a = open();
        // A folder where the dictionary goes: it can't be had.
        File dic = new File(a.getFilesDir(), "en-us-ptm/5779.dic");
        assertTrue(dic.mkdirs());
        touch(a, "mic", ACTION_DOWN);
        Cam.waitFor(() -> mic(a) == 0, 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.speekerinitError)));
        touch(a, "mic", ACTION_UP);
        // With the directory gone, the next press sets up and hears.
        assertTrue(dic.delete());
        touch(a, "mic", ACTION_DOWN);
        say("fly");
    }

    @Test
    @Config(qualifiers = "+zh")
    public void chineseGrammar() {
        grant();
        NewControlActivity a = open();
        touch(a, "mic", ACTION_DOWN);
        say("起飞");
        // Under the zh locale the Chinese word is recognised and sets the up button's state.
        assertTrue(ctrl(a).getUpBtnState());
    }
}
