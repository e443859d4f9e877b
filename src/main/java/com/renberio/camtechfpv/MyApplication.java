/*
 * At process start it initialises FpvManager and loads three sounds into a shared SoundPool, which
 * playSound plays by code. The screen and design sizes are static fields read by the control
 * overlay, which scales design coordinates to the real size.
 */
package com.renberio.camtechfpv;

import android.app.Application;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.lcfld.s2fpv.R;

import unnamed.FpvManager;

public class MyApplication extends Application {
    public static int screenWidth = 1280;
    public static int screenHeight = 720;
    // The layout fractions are drawn for this size.
    public static int designWidth = 1280;
    public static int designHeight = 720;
    public static SoundPool soundPool = null;
    private static int photoSound;
    private static int recStartSound;
    private static int recStopSound;

    @Override
    public void onCreate() {
        super.onCreate();
        FpvManager.getInstance().init(this);
        // At most two sounds play at the same time.
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        photoSound = soundPool.load(this, R.raw.snd_photo, 1);
        recStartSound = soundPool.load(this, R.raw.snd_rec_start, 1);
        recStopSound = soundPool.load(this, R.raw.snd_rec_stop, 1);
    }

    /**
     * 1 photo, 4 recording starts, 5 recording stops; loop as SoundPool takes it.
     */
    public static void playSound(int id, int loop) {
        if (soundPool == null)
            return;
        // Any other id maps to 0 and plays nothing.
        int sound = id == 1 ? photoSound : (id == 4 ? recStartSound : (id == 5 ? recStopSound : 0));
        if (sound != 0)
            soundPool.play(sound, 1f, 1f, 1, loop, 1f);
    }
}
