/*
 * Runs the guest landing screen: a list of car sources or goods, switched by a checkbox, under a
 * banner carousel, plus an optional full-screen ad. Login and register controls appear only to
 * logged-out users. Once the base layout is set, it fires GET requests for the ad and the banners,
 * and onResult picks a branch by URL to build the ad dialog or the banner pager, then binds the
 * list adapter. A static INSTANCE lets other code close this screen. Pressing back while logged
 * out finishes every activity registered in App.activities.
 */
package com.torvavio.wuliu.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.torvavio.wuliu.App;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.CarsSourceAdapter;
import com.torvavio.wuliu.adapter.GoodsAdapter;
import com.torvavio.wuliu.adimage.AdManager;
import com.torvavio.wuliu.adimage.bean.AdInfo;
import com.torvavio.wuliu.adimage.transformer.DepthPageTransformer;
import com.torvavio.wuliu.bean.ImageBean;
import com.torvavio.wuliu.pop.PopupImgs;
import com.torvavio.wuliu.tools.StatusColorUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.common.WebErpActivity;
import com.torvavio.wuliu.ui.setting.LoginActivity;
import com.torvavio.wuliu.ui.setting.RegisterChooseRoleActivity;
import com.torvavio.wuliu.widget.viewpage.ChildViewPager;
import com.torvavio.wuliu.widget.viewpage.ViewPageAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.wiget.VListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuestActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    // 广告
    private List<AdInfo> advList = null;

    /**
     * Checked selects the goods list and unchecked selects car sources; see onCheckedChanged.
     */
    @InjectView(id = R.id.switchButton)
    private CheckBox switchButton;

    @InjectView(id = R.id.listView)
    private VListView mListView;

    @InjectView(id = R.id.leftImg)
    private ImageButton leftImg;

    /**
     * Bottom bar shown only when no user is logged in.
     */
    @InjectView(id = R.id.bottom)
    private LinearLayout mBottom;

    /**
     * Set in initView and cleared only by finishActivity.
     */
    private static GuestActivity INSTANCE;
    private NetAdapter<?> mAdapter;
    /**
     * Replaced with a new empty list on each onCreate.
     */
    public static List<String> test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base setContentView injects the @InjectView fields, so they are set before the
        // initView call below.
        setContentView(R.layout.activity_guest);
        StatusColorUtils.setStatusBar(this, false, false);
        StatusColorUtils.setStatusTextColor(true, this);
        test = new ArrayList<>();
        // This private initView is separate from the base class's private one, which has already
        // run inside setContentView.
        initView();
        initAd();
    }

    private void initAd() {
        // No loading prompt; the reply is handled by the ads branch of onResult.
        getDatas("http://api.example/ads", null, false);
    }

    private void initView() {
        // The shared title bar is hidden; this screen uses its own leftImg as the back control.
        hideTitleBar();
        INSTANCE = this;
        // Car sources are the starting list, matching the unchecked branch of onCheckedChanged.
        mAdapter = new CarsSourceAdapter(this);
        switchButton.setOnCheckedChangeListener(this);
        getDatas("http://api.example/systems/banners", null, false);
        // Logged in: show the back image and hide the bottom bar. Logged out: the reverse.
        if (perference.isLogin()) {
            mBottom.setVisibility(View.GONE);
            leftImg.setVisibility(View.VISIBLE);
        } else {
            mBottom.setVisibility(View.VISIBLE);
            leftImg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps in a short window are dropped before any navigation.
        if (Tools.isFastClick()) return;
        switch (v.getId()) {
            case R.id.leftImg:// 返回键
                finish();
                break;
            case R.id.register:
                Tools.startActivity(GuestActivity.this,
                        RegisterChooseRoleActivity.class);
                break;
            case R.id.login:
                Tools.startActivity(GuestActivity.this, LoginActivity.class);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page start and end calls use the same name in onResume and onPause, so the pair
        // stays matched.
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // Requests are told apart by a substring match on the URL they were sent to.
        if (url.contains("http://api.example/ads")) {
            try {
                JSONObject jb = new JSONObject(response.getData());
                // A missing images key or a non-numeric timeLife throws, and the catch below then
                // leaves the screen without an ad.
                if (jb.getJSONObject("images") != null) {
                    String adUrl = jb.getJSONObject("images").getString("thumb_b");
                    int adTime = Integer.parseInt(jb.getString("timeLife"));
                    advList = new ArrayList<>();
                    AdInfo adInfo = new AdInfo();
                    adInfo.setActivityImg(adUrl);
                    advList.add(adInfo);
                    AdManager adManager = new AdManager(this, advList);
                    adManager
                            .setOverScreen(true)
                            .setPageTransformer(new DepthPageTransformer())
                            .showAdDialog(-14);
                    // Uses the parsed timeLife plus one; for example, "5" becomes 6.
                    adManager.setAdTime(adTime + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.contains("http://api.example/systems/banners")) {
            try {
                List<ImageBean> list = new ArrayList<>();
                // The payload is a JSON array; each element is re-read as a string and mapped to
                // an ImageBean by Gson.
                JSONArray array = new JSONArray(response.getData());
                for (int i = 0; i < array.length(); i++) {
                    list.add(gson.fromJson(array.getString(i), ImageBean.class));
                }
                initImages(list);
            } catch (Exception e) {
                log("GuestActivity:" + e.toString());
            } finally {
                // In finally so the list is still bound when banner parsing fails; when it works
                // initImages has already bound it, so refresh runs twice.
                mListView.setAdapter(mAdapter);
                mAdapter.setVListView(mListView);
                mAdapter.refresh();
            }
        }
    }

    private void initImages(final List<ImageBean> banners) {
        // Receives the banner list before the duplication below adds to it.
        new PopupImgs(this, banners);
        RelativeLayout linear = (RelativeLayout) View.inflate(this,
                R.layout.view_page, null);
        final ChildViewPager cvpBanner = (ChildViewPager) linear.findViewById(R.id.viewPager);
        cvpBanner.setInScrollView(true);
        cvpBanner.setDelayMillis(3000);
        final RadioGroup rgDot = (RadioGroup) linear.findViewById(R.id.rg_dot);
        //初始化viewPager
        //pageViews专门用于存放滚动物体
        List<View> pageViews = new ArrayList<>();

        // Captured before the duplication, so the dots count real banners only: 2 banners become 4
        // pages but keep 2 dots.
        final int bannerLength = banners.size();
        // 两张或三张时复制一份，供循环轮播
        if (banners.size() == 2 || banners.size() == 3) {
            // Appends the list to itself, which changes the caller's list too; 3 banners become 6
            // pages in the same order twice.
            banners.addAll(banners);
        }
        for (int i = 0; i < banners.size(); i++) {
            ImageBean banner = banners.get(i);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(banner.img, iv);
            pageViews.add(iv);
        }

        //初始化下拉小点的信息
        for (int j = 0; j < bannerLength; j++) {
            RadioButton rb = new RadioButton(this);
            rb.setClickable(false);
            rb.setButtonDrawable(R.drawable.dot_point_selector);
            rb.setPadding(3, 0, 3, 0);
            // Dot ids are 0 to bannerLength-1, so position % bannerLength and
            // getCheckedRadioButtonId map straight to banner indices; with 2 banners, page 3
            // checks dot 1.
            rb.setId(j);
            rgDot.addView(rb);
        }
        rgDot.check(0);
        ViewPageAdapter cvpAdapter = new ViewPageAdapter(pageViews);
        // Auto-scrolling starts only when there is more than one page.
        if (pageViews.size() > 1) {
            cvpBanner.startLoop();
        }
        cvpBanner.setAdapter(cvpAdapter);
        cvpBanner.setOnPageChangeListener(null);
        cvpBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                rgDot.check(position % bannerLength);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        cvpBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = rgDot.getCheckedRadioButtonId();
                // The duplicated half mirrors the first half, so the checked dot index picks the
                // right URL from the first half.
                WebErpActivity.start(GuestActivity.this, banners.get(index).url);
            }
        });
        // The banner header is attached before the adapter is bound and refreshed.
        mListView.addHeader(linear);
        mListView.setAdapter(mAdapter);
        mAdapter.setVListView(mListView);
        mAdapter.refresh();
    }

    public static void finishActivity() {
        if (INSTANCE != null) {
            // Clearing INSTANCE afterwards makes a second call do nothing.
            INSTANCE.finish();
            INSTANCE = null;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Each toggle builds a fresh adapter, then rebinds and refreshes the list so it loads
            // the chosen data.
            mAdapter = new GoodsAdapter(this);
        } else {
            mAdapter = new CarsSourceAdapter(this);
        }
        mListView.addFooterView();
        mListView.setAdapter(mAdapter);
        mAdapter.setVListView(mListView);
        mAdapter.refresh();
    }

    public static GuestActivity getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public void onBackPressed() {
        // Logged out: close every registered screen and empty the shared list right away, rather
        // than waiting for each onDestroy. Logged in: close only this screen.
        if (!perference.isLogin()) {
            for (Activity activity : App.activities) {
                if (activity != null) {
                    activity.finish();
                }
            }
            App.activities.clear();
        } else {
            finish();
        }
    }
}
