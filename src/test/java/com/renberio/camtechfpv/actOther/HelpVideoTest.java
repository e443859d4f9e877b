/*
 * Runs the two help screens under Robolectric and checks them through their package-visible
 * fields, so those fields must stay visible to this package. The list test checks three things:
 * the place and size of the three buttons, the pressed and released images of each, and the
 * ActPlayerHelp intent each release starts, whose "PlayRidKey" extra carries that button's clip.
 * The player test gives ActPlayerHelp a clip through the same extra and creates its surface by
 * hand. It then walks the player through pause, showing and hiding the bars, a seek by touch, an
 * activity pause and resume, and the exit button.
 */
package com.renberio.camtechfpv.actOther;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.myview.lxHTextBtn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelpVideoTest {
    /**
     * Every event has down time 0 and y 10, so a DOWN and its later MOVE or UP carry the same down
     * time.
     */
    private static MotionEvent ev(int action, float x) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
    }

    private static int res(View v) {
        // Returns the resource id the background drawable was loaded from, so assertions compare
        // ids rather than drawable objects.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void videoListPlacesThreeButtonsThatOpenTheirClips() {
        ActivityController<ActVideoHelp> c = Robolectric.buildActivity(ActVideoHelp.class).setup();
        ActVideoHelp a = c.get();
        assertEquals(R.drawable.startbg, shadowOf(a.backgroundView.getBackground()).getCreatedFromResId());
        lxHTextBtn[] btns = {a.video1Button, a.video2Button, a.video3Button};
        int[] clips = {R.raw.video1, R.raw.video2, R.raw.video3};
        // The buttons share left margin 337 and size 604x125 and stand 143 px apart (154, 297,
        // 440); index i pairs each button with the clip its release must request.
        for (int i = 0; i < 3; i++) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btns[i].getLayoutParams();
            assertEquals(337, lp.leftMargin);
            assertEquals(new int[]{154, 297, 440}[i], lp.topMargin);
            assertEquals(604, lp.width);
            assertEquals(125, lp.height);
            // DOWN alone must show the selected image; the release, once the looper has run what
            // it posted, restores the normal image and starts the player.
            btns[i].dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 5));
            assertEquals(R.drawable.videohelp_btn_sel, shadowOf(btns[i].imageView.getDrawable()).getCreatedFromResId());
            btns[i].dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 5));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.videohelp_btn_nor, shadowOf(btns[i].imageView.getDrawable()).getCreatedFromResId());
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own button started.
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(ActPlayerHelp.class.getName(), next.getComponent().getClassName());
            assertEquals(clips[i], next.getIntExtra("PlayRidKey", 0));
        }
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void playerPlaysPausesSeeksAndHidesItsBars() throws Exception {
        // Every clip reports 30 000 ms and prepares with no delay, which fixes the 00:30 total and
        // the seek targets below.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((p, sp) -> sp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Intent in = new Intent().putExtra("PlayRidKey", R.raw.video2);
        ActivityController<ActPlayerHelp> c = Robolectric.buildActivity(ActPlayerHelp.class, in).setup();
        ActPlayerHelp a = c.get();
        // Robolectric creates no surface, so the registered callbacks are called by hand; after
        // the looper runs, the clip must be playing and the loading view gone.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(a.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks())
            cb.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(View.GONE, a.loadProgress.getVisibility());
        // The first click pauses and shows horizontal_stop; the second resumes and shows
        // horizontal_play.
        a.playButton.performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        assertEquals(R.drawable.horizontal_stop, res(a.playButton));
        a.playButton.performClick();
        assertEquals(R.drawable.horizontal_play, res(a.playButton));
        a.surfaceView.performClick();
        assertEquals(View.GONE, a.topBar.getVisibility());
        assertEquals(View.GONE, a.stateView.getVisibility());
        a.surfaceView.performClick();
        assertEquals(View.VISIBLE, a.stateView.getVisibility());
        // The emulated player's position follows the looper clock, so 5 s of idling moves it to 5
        // 000 ms; the real sleep and the second idle let work posted from other threads reach the
        // main looper before the time text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:05/00:30", a.timeText.getText().toString());
        assertEquals(5000, a.timeProgress.getProgress(), 100);
        int w = a.touchView.getWidth();
        // The seek maps x across the view's width: pressing pauses, and a move at half the width
        // gives 0.5 × 30 000 = 15 000 although the finger has not moved.
        a.touchView.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, w / 2f));
        assertFalse(a.mediaPlayer.isPlaying());
        a.touchView.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, w / 2f));
        assertEquals(15000, a.timeProgress.getProgress());
        // Releasing 50 px past the right edge must land on 29 000, one second before the 30 000
        // end, and playback resumes.
        a.touchView.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, w + 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(29000, a.mediaPlayer.getCurrentPosition());
        // The bars are given up to 6 s of wall-clock time to hide, with the looper idled every 100
        // ms.
        long until = System.currentTimeMillis() + 6000;
        while (a.topBar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < until) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, a.topBar.getVisibility());
        assertEquals(View.GONE, a.stateView.getVisibility());
        // The pause must store the position in resumePosition; after resume the surface is created
        // again and playback must continue within 100 ms of it.
        c.pause();
        assertEquals(29000, a.resumePosition, 100);
        c.resume();
        for (SurfaceHolder.Callback cb : holder.getCallbacks())
            cb.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.mediaPlayer.isPlaying());
        assertEquals(29000, a.mediaPlayer.getCurrentPosition(), 100);
        a.breakButton.performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        assertTrue(a.isFinishing());
        // The shadow is taken before teardown; release() is what puts a MediaPlayer in END, so
        // that state shows destroy released the player.
        ShadowMediaPlayer p = shadowOf(a.mediaPlayer);
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }
}
