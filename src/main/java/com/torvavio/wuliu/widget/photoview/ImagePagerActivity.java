/*
 * Full-screen image viewer. It reads a URL list and a start index from the Intent and builds one
 * ImageView per URL, loaded by Universal Image Loader. A ViewPager pages through the images, and
 * tapping any image finishes the Activity. The indicator shows "current/total" with a 1-based page
 * number.
 */
package com.torvavio.wuliu.widget.photoview;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.widget.viewpage.ViewPageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看器：左右翻看多张图片，点击图片返回。
 */
public class ImagePagerActivity extends FragmentActivity {

    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_IMAGE_INDEX = "image_index";

    private TextView indicator;
    private int total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        // The URL list extra is required: if it is missing, urls is null and size() throws.
        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        total = urls.size();

        List<View> views = new ArrayList<>();
        for (String url : urls) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Every image is requested up front, not when its page is shown; loading runs
            // asynchronously.
            ImageLoader.getInstance().displayImage(url, iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            views.add(iv);
        }
        ViewPageAdapter adapter = new ViewPageAdapter(views);
        adapter.setLoop(false);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        indicator = (TextView) findViewById(R.id.indicator);
        pager.setAdapter(adapter);
        // The listener is added before setCurrentItem, so a jump to a non-zero index updates the
        // indicator. The direct call below covers index 0, where the page is already current and
        // no selection is reported.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        pager.setCurrentItem(index);
        showIndicator(index);
    }

    private void showIndicator(int position) {
        // For example, position 0 of 3 images shows "1/3".
        indicator.setText((position + 1) + "/" + total);
    }
}
