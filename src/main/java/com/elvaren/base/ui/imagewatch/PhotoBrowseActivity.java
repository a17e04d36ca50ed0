/*
 * Shows a list of image URLs full screen in a ViewPager, one Glide-loaded ImageView per page, with
 * an "n/total" counter kept in step with the page. startWithElement launches it with a scene
 * transition from the caller's thumbnail. The page at the starting index carries the transition
 * name, so the enter animation lands on it. setPrimaryItem tracks the page in view so the
 * shared-element callback can move the return animation to whichever image is showing. Back and a
 * tap on an image both end through onBackPressed.
 */
package com.elvaren.base.ui.imagewatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 全屏看图，左右滑动切换，点击图片或返回键退出。
 * It always finishes with an Intent whose int extra "index" is the page shown last: the caller's
 * onActivityReenter reads it to pick the view for the return transition "tansition_view".
 */
public class PhotoBrowseActivity extends FragmentBaseActivity {
    private static final String EXTRA_URLS = "urls";
    private static final String EXTRA_INDEX = "index";
    private static final String TRANSITION_NAME = "tansition_view";

    private ArrayList<String> m_Urls;
    private ViewPager m_ViewPager;
    private TextView m_TvIndex;
    /** 当前页的图片 */
    private View m_CurrentView;

    /**
     * position is a zero-based index into urls; sharedView is paired with the page view named
     * TRANSITION_NAME in this activity.
     */
    public static void startWithElement(Activity activity, ArrayList<String> urls, int position, ImageView sharedView) {
        Intent intent = new Intent(activity, PhotoBrowseActivity.class);
        intent.putStringArrayListExtra(EXTRA_URLS, urls);
        intent.putExtra(EXTRA_INDEX, position);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, TRANSITION_NAME);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.page_photo_browse);

        m_Urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
        m_TvIndex = (TextView) findViewById(R.id.tv_photo_index);
        m_ViewPager = (ViewPager) findViewById(R.id.vp_photos);
        m_ViewPager.setAdapter(new PhotoAdapter());
        m_ViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions count from 0, so the counter adds one: page 0 of 5 shows 1/5.
                m_TvIndex.setText((position + 1) + "/" + m_Urls.size());
            }
        });
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        m_ViewPager.setCurrentItem(index);
        // The counter is also set here because for index 0 the page does not change and
        // onPageSelected is not called.
        m_TvIndex.setText((index + 1) + "/" + m_Urls.size());

        // 返回动画落在当前页的图片上
        ActivityCompat.setEnterSharedElementCallback(this, new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // Before any page has become primary, m_CurrentView is null and the mapping the
                // framework built is left as it is.
                if (m_CurrentView != null) {
                    sharedElements.clear();
                    sharedElements.put(TRANSITION_NAME, m_CurrentView);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The zero-based page matches the position given to startWithElement, so the caller can
        // find the thumbnail at that position.
        data.putExtra(EXTRA_INDEX, m_ViewPager.getCurrentItem());
        setResult(RESULT_OK, data);
        // finishAfterTransition plays the return shared-element animation before closing; below
        // API 21 ActivityCompat just finishes.
        ActivityCompat.finishAfterTransition(this);
    }

    private class PhotoAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return m_Urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(PhotoBrowseActivity.this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 进入动画的目标：起始页的图片
            if (position == getIntent().getIntExtra(EXTRA_INDEX, 0)) {
                ViewCompat.setTransitionName(iv, TRANSITION_NAME);
            }
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            Glide.with(PhotoBrowseActivity.this).load(m_Urls.get(position)).into(iv);
            // Each page is a new ImageView that destroyItem removes again; no page view is reused.
            container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return iv;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this for the page it settles on, so m_CurrentView follows each
            // swipe.
            m_CurrentView = (View) object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
