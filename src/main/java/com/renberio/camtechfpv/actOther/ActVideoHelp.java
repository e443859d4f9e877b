/*
 * Shows a menu of three buttons over a background image, each of which opens ActPlayerHelp on its
 * own raw video. A back button in the corner finishes the activity. updateFrame places all the
 * views once, after onCreate has created them.
 */
package com.renberio.camtechfpv.actOther;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lcfld.s2fpv.R;
import com.renberio.camtechfpv.ActBasic;
import com.renberio.camtechfpv.myview.lxHTextBtn;
import com.renberio.camtechfpv.myview.lxImg;

import unnamed.ScreenHelper;
import unnamed.UiHelper;

public class ActVideoHelp extends ActBasic implements lxHTextBtn.ClickListener{

    public FrameLayout mainView = null;
    public ImageView backgroundView = null;
    public lxHTextBtn video1Button = null;
    public lxHTextBtn video2Button = null;
    public lxHTextBtn video3Button = null;
    public lxImg backButton;
    /**
     * Stacks the three buttons centred both ways, with a gap of 2.5% of the screen height between
     * them.
     */
    private void updateFrame(){
        float offsiz = 0.025f;
        float backsiz = 0.11f;

        float w = screenWidth;
        float h = screenHeight;
        float padding = h*offsiz;
        float backsize = h*backsiz;

        // Button height is 125/720 of the shorter side, capped at 250 px, and width is 29/6 of the
        // height. On a 1920 × 1080 screen this gives 187.5 × 906.25 px.
        float btnh = Math.min(Math.min(w,h)*125f/720f,250);
        float btnw = btnh*(29/6f);

        // Top of the first button: (1080 − 3 × 187.5 − 2 × 27) / 2 = 231.75 on a 1080-high screen.
        float y = (h-btnh*3-padding*2)/2;

        UiHelper.setFrame(0,0,backsize,backsize,backButton);
        UiHelper.setFrame(0,0,w,h,backgroundView);

        UiHelper.setFrame((w-btnw)/2,y,btnw,btnh,video1Button);
        UiHelper.setFrame((w-btnw)/2,y+(btnh+padding),btnw,btnh,video2Button);
        UiHelper.setFrame((w-btnw)/2,y+(btnh+padding)+(btnh+padding),btnw,btnh,video3Button);

        // Only the left inset is set, using the same padding as the gap between the buttons.
        video1Button.setInsets(padding,0,0,0);
        video2Button.setInsets(padding,0,0,0);
        video3Button.setInsets(padding,0,0,0);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScreenHelper.setupWindow(this);
        setContentView(R.layout.activity_basic);
        mainView = findViewById(R.id.act_main_view);
        backgroundView = new ImageView(this);
        mainView.addView(backgroundView);
        backgroundView.setBackgroundResource(R.drawable.startbg);
        video1Button = lxHTextBtn.create(this, mainView, R.drawable.videohelp_btn_nor,
                R.drawable.videohelp_btn_sel, this.getString(R.string.VideoHelpBtn1), -1, -1);
        video2Button = lxHTextBtn.create(this, mainView, R.drawable.videohelp_btn_nor,
                R.drawable.videohelp_btn_sel, this.getString(R.string.VideoHelpBtn2), -1, -1);
        video3Button = lxHTextBtn.create(this, mainView, R.drawable.videohelp_btn_nor,
                R.drawable.videohelp_btn_sel, this.getString(R.string.VideoHelpBtn3), -1, -1);

        // All three buttons report to onBtnClick, which tells them apart by reference.
        video1Button.clickListener = this;
        video1Button.setImgScl(0.9f);
        video1Button.setTextSizeScl(0.2f);
        video1Button.setGy(-1);
        video2Button.clickListener = this;
        video2Button.setImgScl(0.9f);
        video2Button.setTextSizeScl(0.2f);
        video2Button.setGy(-1);
        video3Button.clickListener = this;
        video3Button.setImgScl(0.9f);
        video3Button.setTextSizeScl(0.2f);
        video3Button.setGy(-1);

        backButton = new lxImg(this);
        mainView.addView(backButton);
        backButton.setImages(false,R.drawable.return_btn_nor,R.drawable.return1_sel);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Frames are set only here, and onConfigurationChanged does not call this again.
        updateFrame();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    public void onBtnClick(lxHTextBtn hbtn) {
        // rawId stays 0 for any other button, and then nothing is started.
        int rawId = 0;
        if (hbtn == video1Button){
            rawId = R.raw.video1;
        }else if (hbtn == video2Button){
            rawId = R.raw.video2;
        }else if (hbtn == video3Button){
            rawId = R.raw.video3;
        }
        if (rawId!= 0){
            Bundle bundle = new Bundle();
            // This key matches the one ActPlayerHelp reads with getIntExtra.
            bundle.putInt("PlayRidKey", rawId);
            UiHelper.startActivity(this, ActPlayerHelp.class,bundle);
        }
    }
}
