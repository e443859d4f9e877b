/*
 * Plays one raw video resource full screen in landscape, with a top bar (back button and title)
 * and a bottom bar (play button, time text and a seek strip) over the video. The raw resource id
 * and title come from the starting Intent. The MediaPlayer is prepared from that resource whenever
 * the SurfaceView's surface is created, or in onResume if the surface still exists. A
 * ProgressTicker thread posts messages to the UI-thread handler to refresh the time display and to
 * hide the bars after inactivity. The ticker is started in onResume and stopped in onPause, while
 * the touch view's listener is attached and detached in the same two calls.
 */
package com.renberio.camtechfpv.actOther;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.myview.lgTouchView;

import java.util.Locale;

import unnamed.AppUtil;
import unnamed.UiHelper;

public class ActPlayerHelp extends Activity implements View.OnClickListener,lgTouchView.TouchListener{
    /**
     * Raw resource id of the video, read once in onCreate from the "PlayRidKey" extra; 0 when the
     * extra is absent, and preparePlayback then fails into its catch block.
     */
    public int PlayRidKey = 0;
    public DisplayMetrics dm = null;
    public int layoutWidth = 0;
    public int layoutHeight = 0;
    /**
     * Runs on the thread that builds the activity, so the ticker thread can ask for view updates
     * only by sending messages here rather than touching views itself.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    // Sent by the ticker once 4 s pass after the last recorded interaction.
                    case 1:
                    {
                        // hide the controls after inactivity
                        SetControlBtnVisb(View.GONE);
                        break;
                    }
                    // Sent by the ticker about every 200 ms; nothing is updated while the player
                    // is paused, so a drag on the seek strip is not overwritten.
                    case 3:{
                        if (mediaPlayer!=null && mediaPlayer.isPlaying()){
                            int position = mediaPlayer.getCurrentPosition();
                            int duration = mediaPlayer.getDuration();
                            updateProgress(position,duration);
                        }
                        break;
                    }
                }
            }
    };
    public SurfaceView surfaceView = null;
    public ProgressBar loadProgress = null;
    public FrameLayout topBar = null;
    public Button breakButton = null;
    public TextView titleText = null;
    public Button photoButton = null;
    public FrameLayout stateView = null;
    public Button playButton = null;
    /**
     * Playback wanted by the user, as distinct from what the player is doing: onPrepared starts
     * the player only while this is true, and onPause saves the position when this is false.
     */
    public static boolean playing = true;
    public lgTouchView touchView = null;
    public TextView timeText = null;
    public ProgressBar timeProgress = null;
    public MediaPlayer mediaPlayer = null;
    /**
     * Set only when pausing during playback or while paused by the user, then used and cleared
     * once the player is prepared again.
     */
    public int resumePosition = 0;
    /**
     * Whether the display surface exists: a pause that leaves it (a window only partly covering
     * this one) brings no surfaceCreated, so onResume prepares the stopped player again.
     */
    public boolean surfaceReady = false;

    // Posts progress updates every 200 ms and hides the controls after 4 s without interaction.
    public class ProgressTicker extends Thread {
        /**
         * Set by stopTicker together with an interrupt; the loop checks it after each 50 ms sleep.
         */
        public boolean stoped = false;
        /**
         * Starts at 0, so the first pass after 50 ms already sends a progress update.
         */
        public long lastTickTime = 0;
        /**
         * Start of the hide countdown, written from the UI thread; a positive value arms it and -1
         * disarms it until the next interaction.
         */
        public long lastUpdateFrameTime = 0;
        public ProgressTicker() {
            lastUpdateFrameTime = System.currentTimeMillis();
        }
        @Override
        public void run() {
            while(!stoped) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt from stopTicker wakes the sleep and ends the thread at once.
                    break;
                }
                long now = System.currentTimeMillis();
                long tickTime = now - lastTickTime;
                if(tickTime > 200) {
                    lastTickTime = now;
                    handler.sendEmptyMessage(3);
                }
                if(lastUpdateFrameTime > 0){
                    // If the clock went backwards, the countdown restarts from now instead of
                    // waiting for the clock to catch up.
                    if(now < lastUpdateFrameTime)
                    {
                        lastUpdateFrameTime = now;
                    }

                    // For example, if the last interaction was at t and now is t+4050, the message
                    // is sent once and the countdown is disarmed.
                    if (now - lastUpdateFrameTime>4000)
                    {
                        lastUpdateFrameTime = -1;
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    }
    public ProgressTicker ticker = null;
    /**
     * Seek-strip callback: state 1 pauses when a drag starts, state 2 shows the dragged position,
     * and state 3 seeks there and resumes. The listener is attached only between onResume and
     * onPause, the same span in which ticker is non-null.
     */
    @Override
    public void onTouchProgress(float value,int state) {
        if(mediaPlayer == null){
            return;
        }
        if (state  == 1){
            ticker.lastUpdateFrameTime = -1;
            setPlaying(false);
        }else if (state  == 2){
            timeProgress.setProgress((int)value);
            updateProgress((int)touchView.currentValue,(int)touchView.maxValue);
        }else if (state  == 3){
            // A release at the very end is pulled back one second so playback does not start at
            // its end; with maxValue 60000 the seek goes to 59000, and with a duration of 1000 ms
            // or less it stays at maxValue.
            if (touchView.currentValue>=touchView.maxValue){
                if (touchView.maxValue > 1000){
                    touchView.currentValue = touchView.maxValue - 1000;
                }else{
                    touchView.currentValue = touchView.maxValue;
                }
            }
            mediaPlayer.seekTo((int)touchView.currentValue);
            setPlaying(true);
            ticker.lastUpdateFrameTime = System.currentTimeMillis();
        }
    }
    /**
     * Converts milliseconds to mm:ss with integer division; position 125000 and duration 600000
     * give 125 s (2 min 5 s) and 600 s, so the text reads "02:05/10:00".
     */
    private void updateProgress(int position , int duration){

        int ss = position/1000;
        int mm = ss/60;
        ss = ss%60;
        int ss_2 = duration/1000;
        int mm_2 = ss_2/60;
        ss_2 = ss_2%60;
        String timeStr = String.format(Locale.ENGLISH,"%02d:%02d/%02d:%02d",mm,ss,mm_2,ss_2);
        timeText.setText(timeStr);

        // The touch view gets the same range in milliseconds, so a drag starts from the playing
        // position and reports values that seekTo takes directly.
        touchView.progressReady = true;
        touchView.maxValue = duration;
        touchView.minValue = 0;
        touchView.currentValue = position;

        timeProgress.setMax(duration);
        timeProgress.setProgress(position);
    }
    private void bindViews(){
        surfaceView = findViewById(R.id.surfaceView);
        loadProgress = findViewById(R.id.lgPlayerLoadProgress);
        topBar = findViewById(R.id.lgPlayerTobBar);
        breakButton = findViewById(R.id.lgPlayerBreakBtn);
        titleText = findViewById(R.id.lgPlayerTitle);
        photoButton = findViewById(R.id.lgPlayerPhotoBtn);
        stateView = findViewById(R.id.lgPlayerStateView);
        playButton = findViewById(R.id.lgPlayerPlayBtn);
        touchView = findViewById(R.id.lgPlayerTouchView);
        timeText = findViewById(R.id.lgPlayerTimeText);
        timeProgress = findViewById(R.id.lgPlayerTimeProgress);

        breakButton.setOnClickListener(this);
        photoButton.setVisibility(View.GONE);
        playButton.setOnClickListener(this);

        touchView.maxValue = 1000;
        touchView.minValue = 0;
        touchView.currentValue = 0;
        timeProgress.setMax(1000);
        timeProgress.setProgress(0);
    }
    /**
     * All sizes come from the screen height: with a height of 1080, each bar and each square
     * button is 0.11 × 1080 = 118.8 px, and the padding is 27 px. The title fills the space
     * between the two square buttons, and the seek strip is one eighth of the bar's height.
     */
    private void layoutViews(DisplayMetrics dm){
        float btnsize = 0.11f;
        float padding = 0.025f;

        float screenw = dm.widthPixels;
        float screenh = dm.heightPixels;

        UiHelper.setFrame(0,0,screenw,screenh,surfaceView);
        UiHelper.setFrame((screenw-screenh*btnsize)/2,(screenh-screenh*btnsize)/2,screenh*btnsize,screenh*btnsize,loadProgress);

        UiHelper.setFrame(0,0,screenw,screenh*btnsize,topBar);
        UiHelper.setFrame(0,0,screenh*btnsize,screenh*btnsize,breakButton);
        UiHelper.setFrame(screenh*btnsize,0,screenw-screenh*btnsize*2,screenh*btnsize,titleText);
        UiHelper.setFrame(screenw-screenh*btnsize,0,screenh*btnsize,screenh*btnsize,photoButton);

        UiHelper.setFrame(0,screenh-screenh*btnsize,screenw,screenh*btnsize,stateView);
        UiHelper.setFrame(padding*screenh/2,0,screenh*btnsize,screenh*btnsize,playButton);
        UiHelper.setFrame(padding*screenh+screenh*btnsize,(screenh*btnsize-(screenh*btnsize/8))/2,screenw-padding*screenh-screenh*btnsize-padding*screenh,screenh*btnsize/8,timeProgress);
        UiHelper.setFrame(padding*screenh+screenh*btnsize,0,screenw-padding*screenh-screenh*btnsize-padding*screenh,screenh*btnsize,touchView);
        UiHelper.setFrame(0,screenh*btnsize/2,screenw,screenh*btnsize/2,timeText);

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,screenh*btnsize*0.4f);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,screenh*btnsize/2*0.6f);
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view){
        // Tapping the video toggles both bars, and the back button stops playback before
        // finishing.
        switch (view.getId()){
            case R.id.lgPlayerBreakBtn:{
                stopIfPlaying();
                finish();
                break;
            }
            case R.id.surfaceView:{
                SetControlBtnVisb((topBar.getVisibility() == View.GONE)?View.VISIBLE:View.GONE);
                break;
            }
            case R.id.lgPlayerPlayBtn:{
                setPlaying(!playing);
                break;
            }
        }
    }
    private void stopIfPlaying(){
        if (mediaPlayer!=null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
    }
    /**
     * Showing the bars restarts the hide countdown from now, and hiding them disarms it.
     */
    private void SetControlBtnVisb(int visb){
        topBar.setVisibility(visb);
        stateView.setVisibility(visb);
        if(ticker != null) {
            ticker.lastUpdateFrameTime = (visb == View.VISIBLE)? System.currentTimeMillis() : -1;
        }
    }
    /**
     * Creates a thread only when none is held, so repeated onResume calls start at most one.
     */
    private void startTicker(){
        if(ticker == null){
            ticker = new ProgressTicker();
            ticker.start();
        }
    }
    /**
     * Drops the reference after signalling, so the next startTicker builds a new thread rather
     * than restarting a finished one.
     */
    private void stopTicker() {
        if(ticker != null){
            ticker.stoped = true;
            ticker.interrupt();
            ticker = null;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the screen on and lets the player appear over the lock screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.act_playerhelp);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        bindViews();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.dm = dm;
        layoutViews(dm);
        Intent intent = getIntent();
        PlayRidKey = intent.getIntExtra("PlayRidKey",0);
        String PlayTitleKey = intent.getStringExtra("PlayTitleKey");
        titleText.setText(PlayTitleKey);
        timeText.setText("00:00/00:00");
        timeProgress.setProgress(0);
        touchView.currentValue = 0;
        mediaPlayer = new MediaPlayer();
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Playback is prepared only once a surface exists, because setDisplay needs the holder's
        // surface.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                preparePlayback();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Tells onResume that it must wait for surfaceCreated instead of preparing
                // playback itself.
                surfaceReady = false;
            }
        });
        surfaceView.setOnClickListener(this);
        // The player is still idle: onPrepared starts it.
        playing = true;
        playButton.setBackgroundResource(R.drawable.horizontal_play);
    }
    /**
     * Replaces the Intent that getIntent returns; PlayRidKey and the title are read from the
     * Intent only in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent == null){
            return;
        }

        setIntent(intent);
    }
    /**
     * Saves the position and stops the player so that preparePlayback can reset it and continue on
     * return.
     */
    @Override
    public void onPause() {
        stopTicker();
        touchView.listener = null;
        // A player the user paused reports not playing, so the !playing check still saves its
        // position.
        if(mediaPlayer.isPlaying() || !playing) {
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        touchView.listener = this;
        startTicker();
        // On the first resume the surface does not exist yet and surfaceCreated prepares playback,
        // so the player is not prepared twice.
        if (surfaceReady) {
            preparePlayback();
        }
    }
    @Override
    public void onBackPressed(){
        finish();
    }
    /**
     * Also restarts the hide countdown, so the bars stay visible for 4 s after play or pause is
     * toggled.
     */
    private void setPlaying(boolean val){
        if(mediaPlayer == null){
            return;
        }
        playing = val;
        if(playing) {
            mediaPlayer.start();
            playButton.setBackgroundResource(R.drawable.horizontal_play);
        }
        else {
            mediaPlayer.pause();
            playButton.setBackgroundResource(R.drawable.horizontal_stop);
        }
        if(ticker != null){
            ticker.lastUpdateFrameTime = System.currentTimeMillis();
        }
    }
    /**
     * Rebuilds the player from the raw resource. Any failure in setup or in prepare hides the
     * loading spinner and shows a toast.
     */
    public final void preparePlayback() {
        try {
            // Returns the player to its idle state, whether it is new or stopped, so it accepts a
            // new data source.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AssetFileDescriptor afd = getResources().openRawResourceFd(PlayRidKey);
            if(afd == null){
                return;
            }
            // The raw resource sits inside the package file, so its offset and length select the
            // video's bytes.
            mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            afd.close();
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    loadProgress.setVisibility(View.GONE);
                    // resumePosition is cleared only after seekTo returns, so a throwing seek is
                    // tried again on the next prepare. A player the user paused stays paused.
                    if (playing) {
                        mediaPlayer.start();
                    }
                    if(resumePosition > 0) {
                        try {
                            mediaPlayer.seekTo(resumePosition);
                            resumePosition = 0;
                        } catch (Exception e) {
                        }
                    }

                }
            });
            mediaPlayer.prepare();
        } catch (Exception e) {
            // A failed prepare leaves the player unprepared, so start and seek are not attempted
            // until the next prepare.
            e.printStackTrace();
            loadProgress.setVisibility(View.GONE);
            AppUtil.showToast(this, getString(R.string.enableFail));
        }
    }
    @Override
    public void onDestroy() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Clearing the field makes setPlaying and onTouchProgress return early if they run
            // after destroy.
            mediaPlayer = null;
        }

        UiHelper.onActivityDestroy();
        super.onDestroy();
    }
    /**
     * Runs only for changes the activity handles itself, and then lays out the views again for the
     * new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.dm = dm;
        layoutViews(dm);
        super.onConfigurationChanged(newConfig);
    }
}
