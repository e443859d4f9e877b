package com.renberio.camtechfpv;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;

import java.io.File;

import edu.cmu.pocketsphinx.SpeechRecognizer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Voice control: the speaker button held, words heard through the recogniser stand-in.
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    private static NewControlActivity open(boolean granted) {
        grant(granted);
        return Robolectric.buildActivity(NewControlActivity.class).setup().get();
    }

    private static void grant(boolean granted) {
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
    }

    private static void touch(NewControlActivity a, String name, int... actions) {
        lxCtrlView c = ReflectionHelpers.getField(a, "ctrlView");
        View v = ReflectionHelpers.getField(c, name);
        for (int act : actions)
            c.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, v.getLeft() + 5, v.getTop() + 5, 0));
    }

    // The speaker button's state: 1 on (listening), 0 off.
    private static int mic(NewControlActivity a) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(a, "ctrlView"), "mic"), "state");
    }

    // Says the word until the recogniser, once it listens, hears it: its toast shows.
    private static void say(String word) {
        ShadowToast.reset();
        Cam.waitFor(() -> {
            if (word.equals(ShadowToast.getTextOfLatestToast()))
                return true;
            SpeechRecognizer.hear(word);
            return false;
        }, 5000);
    }

    private static void expect(Cam cam, String hex) { try {
        Cam.waitFor(() -> {
            String s = cam.printed();
            int i = s.lastIndexOf("ctrl: ");
            return i >= 0 && s.startsWith(hex, i + 6);
        }, 3000); } catch (AssertionError e) { String s = cam.printed(); System.out.println("TAIL " + s.substring(Math.max(0, s.length() - 600))); throw e; }
    }

    @Test
    public void heardWordsFlyTheDroneUntilLetGo() throws Exception {
        grant(true);
        try (Cam cam = new Cam(Cam.folder(Cam.image(320, 240, Color.GRAY, 0, 0, 0, 0, 0)), "fld=0")) {
            NewControlActivity a = cam.open();
            touch(a, "onoff", ACTION_DOWN, ACTION_UP);
            touch(a, "mic", ACTION_DOWN);
            say("fly");
            assertTrue(new File(a.getFilesDir(), "en-us-ptm/enadmin.gram").isFile());
            assertEquals(1, mic(a));
            expect(cam, "66 80 80 80 80 01 01 99");
            say("land");
            expect(cam, "66 80 80 80 80 02 02 99");
            say("forward");
            say("right");
            expect(cam, "66 bf bf 80 80 00 00 99");
            long t = System.currentTimeMillis();
            expect(cam, "66 80 80 80 80 00 00 99");
            t = System.currentTimeMillis() - t;
            assertTrue("" + t, t > 1500 && t < 2600);
            say("backward");
            say("left");
            expect(cam, "66 40 40 80 80 00 00 99");
            ShadowToast.reset();
            SpeechRecognizer.hear("jump");
            Cam.idle(200);
            touch(a, "mic", ACTION_UP);
            SpeechRecognizer.hear("fly");
            Cam.idle(200);
            assertNull(ShadowToast.getTextOfLatestToast());
            assertEquals(0, mic(a));
        }
    }

    @Test
    public void micPermissionDialogRequestAndGrant() {
        NewControlActivity a = open(false);
        touch(a, "mic", ACTION_DOWN, ACTION_UP);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.micPermissionRqTip), shadowOf(d).getTitle());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Cam.idle(0);
        System.out.println("DLG " + shadowOf(d).getTitle() + " " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        touch(a, "mic", ACTION_DOWN, ACTION_UP);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(100, r.requestCode);
        assertArrayEquals(new String[]{MIC}, r.requestedPermissions);
        assertEquals(0, mic(a));
        shadowOf(a).grantPermissions(MIC);
        a.onRequestPermissionsResult(100, new String[]{MIC}, new int[]{PackageManager.PERMISSION_GRANTED});
        Cam.waitFor(() -> mic(a) == 1, 5000);
    }

    @Test
    public void failedSetupToastsTurnsOffAndTheNextHoldRetries() {
        NewControlActivity a = open(true);
        // A folder where the dictionary goes: it can't be put there.
        File dic = new File(a.getFilesDir(), "en-us-ptm/5779.dic");
        assertTrue(dic.mkdirs());
        touch(a, "mic", ACTION_DOWN);
        Cam.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.speekerinitError)));
        assertEquals(0, mic(a));
        touch(a, "mic", ACTION_UP);
        assertTrue(dic.delete());
        touch(a, "mic", ACTION_DOWN);
        say("fly");
    }

    @Test
    @Config(qualifiers = "+zh")
    public void chineseUsesTheChineseGrammar() {
        NewControlActivity a = open(true);
        touch(a, "mic", ACTION_DOWN);
        say("起飞");
        assertTrue(new File(a.getFilesDir(), "9635.dic").isFile());
        assertTrue(((lxCtrlView) ReflectionHelpers.getField(a, "ctrlView")).getUpBtnState());
    }
}
