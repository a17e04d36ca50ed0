/*
 * Shows a start-up ad with a five-second countdown, then moves to MainActivity. onCreate reads the
 * ad from AdService and loads its bitmap from the image factory under the md5 of pic_url. With no
 * ad or no picture URL it goes straight to the main page. The skip button, the countdown and an ad
 * tap share m_GoMain and m_GoAdPage. Skipping or the timer running out opens the main page, while
 * tapping the ad opens the web page, and onResume moves on to the main page when the user returns.
 */
package com.elvaren.fanggo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ad.AdService;
import com.elvaren.fanggo.model.ad.vo.AdInfo;

public class StartAdActivity extends FragmentBaseActivity implements View.OnClickListener {

    ImageView m_AdImg;
    View m_BtnSkip;
    // 倒计数
    TextView m_TxtCountDown;

    AdInfo m_AdInfo = null;

    /**
     * Set when the ad is tapped. It stops the countdown from opening the main page and makes
     * onResume do so instead.
     */
    boolean m_GoAdPage = false;
    boolean m_GoMain = false;

    protected AdService m_AdService;

    // 5秒
    private final static long TIMING_COUNT = 5000;
    private long m_Millis = 0;
    private MyCount m_Mc;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_AdService = m_DataSource.getService(AdService.class);
        setContentView(R.layout.start_ad_page);
        initPageWidget();
        flushPageView();
    }

    @Override
    protected void onResume() {
        // Runs only after returning from the ad page; on the first resume m_GoAdPage is still
        // false.
        if (m_GoAdPage) {
            goMainView();
        }
        super.onResume();
    }

    private void initPageWidget() {
        m_AdImg = (ImageView) findViewById(R.id.img_ad);
        m_AdImg.setOnClickListener(this);

        m_BtnSkip = findViewById(R.id.lv_skip_ad);
        m_BtnSkip.setOnClickListener(this);

        m_TxtCountDown = (TextView) findViewById(R.id.tv_count_down);
    }

    private void flushPageView() {

        AdInfo adinfo = m_AdService.getStartAdInfo();
        if (null != adinfo && !Misc.isEmpty(adinfo.pic_url)) {
            m_AdInfo = adinfo;
            String urlKey = Misc.md5Hash(adinfo.pic_url);
            Bitmap bmp = m_DataSource.getImageFactory().load(urlKey);
            m_AdImg.setImageBitmap(bmp);
            m_AdImg.setVisibility(View.VISIBLE);
            m_BtnSkip.setVisibility(View.VISIBLE);
            startTiming();
        } else {
            goMainView();
        }
    }

    private class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds remaining. Example: 3999 ms remaining displays 3.
            m_Millis = millisUntilFinished / 1000;
            m_TxtCountDown.setText("" + m_Millis);
        }

        @Override
        public void onFinish() {
            // Skips navigation when the user has already skipped or opened the ad.
            if (!m_GoAdPage && !m_GoMain) {
                m_GoMain = true;
                goMainView();
            }
        }
    }

    private void startTiming() {
        // Counts down 5000 ms with a tick every 1000 ms.
        m_Mc = new MyCount(TIMING_COUNT, 1000);
        m_Mc.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lv_skip_ad) {
            m_GoMain = true;
            goMainView();
        } else if (v.getId() == R.id.img_ad) {
            m_GoAdPage = true;
            goAdPage();
        }
    }

    private void goMainView() {
        Intent it = new Intent(this, MainActivity.class);
        startActivity(it);
        finish();
    }

    private void goAdPage() {
        Intent it = new Intent(this, AskahouseWebActivity.class);
        // Reads m_AdInfo, which is set only when an ad with a picture URL was shown.
        it.putExtra("webUrl", m_AdInfo.link);
        it.putExtra("params", "");
        startActivity(it);
    }
}
