/*
 * Shows ad images as pages of a ViewPager inside a translucent dialog that closes on the close
 * label or when a countdown runs out. Call setOverScreen and setPageTransformer before
 * showAdDialog. setAdTime may come before or after it. The handler, the countDown runnable, adTime
 * and the dialog are shared between these calls. Ticks run only while the dialog is showing, and
 * every way of closing it removes pending ticks.
 */
package com.torvavio.wuliu.adimage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adimage.bean.AdInfo;
import com.torvavio.wuliu.widget.viewpage.ViewPageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告弹窗：图片分页显示，点“关闭”或倒计时结束后关闭。
 */
public class AdManager {

    /** 从右向左滑入 */
    private static final int ANIM_RIGHT_TO_LEFT = -14;

    private Activity context;
    private List<AdInfo> advs;
    private boolean overScreen;
    private ViewPager.PageTransformer transformer;
    private Dialog dialog;
    private TextView tvClose;
    /** 剩余秒数，0 表示不自动关闭 */
    private int adTime;
    private Handler handler = new Handler();
    /**
     * With adTime 3 the label reads 关闭 3, then 2, then 1, one second apart, and the dialog closes
     * one second after 1. That is about three seconds, since the first tick runs at once from
     * startCountDown.
     */
    private Runnable countDown = new Runnable() {
        @Override
        public void run() {
            if (adTime <= 0) {
                dismiss();
                return;
            }
            tvClose.setText("关闭 " + adTime);
            adTime--;
            handler.postDelayed(this, 1000);
        }
    };

    public AdManager(Activity context, List<AdInfo> advs) {
        this.context = context;
        this.advs = advs;
    }

    /**
     * 是否盖住状态栏（全屏显示）
     */
    public AdManager setOverScreen(boolean overScreen) {
        this.overScreen = overScreen;
        return this;
    }

    public AdManager setPageTransformer(ViewPager.PageTransformer transformer) {
        this.transformer = transformer;
        return this;
    }

    /**
     * animType only matters when it equals ANIM_RIGHT_TO_LEFT; any other value shows the dialog
     * without an animation.
     */
    public void showAdDialog(int animType) {
        View root = LayoutInflater.from(context).inflate(R.layout.dlg_ad, null);
        ViewPager vpAd = (ViewPager) root.findViewById(R.id.vp_ad);
        tvClose = (TextView) root.findViewById(R.id.tv_ad_close);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        List<View> views = new ArrayList<>();
        // One ImageView per ad, loaded asynchronously by ImageLoader; page order follows the order
        // of advs.
        for (AdInfo info : advs) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.getInstance().displayImage(info.getActivityImg(), iv);
            views.add(iv);
        }
        ViewPageAdapter adapter = new ViewPageAdapter(views);
        // With looping off, the pager stops at the first and last image.
        adapter.setLoop(false);
        if (transformer != null) {
            vpAd.setPageTransformer(true, transformer);
        }
        vpAd.setAdapter(adapter);

        // The fullscreen theme also covers the status bar; the other theme leaves it visible.
        dialog = new Dialog(context, overScreen ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                : android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(root);
        // Closing by the back key or outside this class still stops pending ticks, so none runs
        // against a closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                handler.removeCallbacks(countDown);
            }
        });
        if (animType == ANIM_RIGHT_TO_LEFT) {
            // The root starts one parent width to the right and slides into place over 500 ms.
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
            anim.setDuration(500);
            root.startAnimation(anim);
        }
        // Nothing is shown for a finishing activity; startCountDown then stays idle, because it
        // needs a showing dialog.
        if (!context.isFinishing()) {
            dialog.show();
            startCountDown();
        }
    }

    /**
     * 设置显示秒数，到时自动关闭；可在 showAdDialog 之后调用
     */
    public void setAdTime(int seconds) {
        adTime = seconds;
        startCountDown();
    }

    private void startCountDown() {
        // Pending ticks are removed first, so repeated calls never leave two one-second chains
        // running.
        handler.removeCallbacks(countDown);
        if (adTime > 0 && dialog != null && dialog.isShowing()) {
            countDown.run();
        }
    }

    private void dismiss() {
        handler.removeCallbacks(countDown);
        // The guard lets the close label, the timer and the dismiss listener all end up here
        // without dismissing twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
