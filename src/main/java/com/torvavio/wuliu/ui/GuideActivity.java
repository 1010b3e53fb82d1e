/*
 * Shows a one-time, swipeable introduction before sending the user to the guest screen. onCreate
 * first clears and saves the preference flag that makes the welcome screen route here. It then
 * fills a non-looping pager with three full-screen images plus a fourth page that shows only a
 * transparent colour. Page changes check the matching radio button and show the start image from
 * the third page onward. Tapping either the start or skip image opens GuestActivity and closes
 * this screen, while Umeng page tracking runs in onResume and onPause.
 */
package com.torvavio.wuliu.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.widget.viewpage.ViewPageAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public class GuideActivity extends BaseActivity implements android.view.View.OnClickListener{
	private @InjectView(id=R.id.vp_guide)
	ViewPager vpGuide;
	/**
	 * Holds only the most recently decoded guide bitmap; each readBitMap call overwrites it, and
	 * onDestroy drops the reference.
	 */
	Bitmap image;
	@InjectView(id = R.id.start)
	private ImageView start;
	@InjectView(id = R.id.skip)
	private ImageView skip;
	@InjectView(id = R.id.radioGroup)
	private RadioGroup group;
	@InjectView
	private UserPerference perference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitleBar();
		setContentView(R.layout.activity_guide);
		InjectUtil.inject(this);
		perference = Ioc.get(UserPerference.class);
		// Cleared and committed before the pages are built, so the guide counts as seen as soon as
		// it opens, even if the user leaves without tapping anything.
		perference.isShowLeadPage = false;
		perference.commit();
		skip.setOnClickListener(this);
		start.setOnClickListener(this);
		List<View> pageViews = new ArrayList<View>();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// 初始化引导页视图列表
		ImageView iv = new ImageView(this);
		iv.setLayoutParams(lp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image = Tools.readBitMap(this, R.drawable.ic_lead_1);
		iv.setImageBitmap(image);
		pageViews.add(iv);
		iv = new ImageView(this);
		iv.setLayoutParams(lp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image = Tools.readBitMap(this, R.drawable.ic_lead_2);
		iv.setImageBitmap(image);
		pageViews.add(iv);
		iv = new ImageView(this);
		iv.setLayoutParams(lp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image = Tools.readBitMap(this, R.drawable.ic_lead_3);
		iv.setImageBitmap(image);
		pageViews.add(iv);
		iv = new ImageView(this);
		iv.setLayoutParams(lp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The fourth page carries no bitmap, only the transparent colour resource.
		iv.setImageResource(R.color.transparent);
		pageViews.add(iv);
		ViewPageAdapter vpAdapter = new ViewPageAdapter(pageViews,true);
		vpAdapter.setLoop(false);
		vpGuide.setAdapter(vpAdapter);	
		vpGuide.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				setRadioButton(position);
				// Start appears on index 2, the last image. It is hidden again only when the user
				// moves back to index 1, so it stays visible on the index-3 page.
				if(position==2){
					start.setVisibility(View.VISIBLE);
				}else if(start.getVisibility()==View.VISIBLE&&position==1){
					start.setVisibility(View.GONE);
				}
			}
	
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	public static void start(Activity context) {
		Tools.startActivity(context, GuideActivity.class);
	}
	/**
	 * 禁止回退按钮
	 */
	@Override
	public void onBackPressed() {
		
	}
	/**
	 * The pager position is used directly as a child index of the radio group, so the group needs
	 * one RadioButton per pager page.
	 */
	public void setRadioButton(int state){
		 RadioButton radio=(RadioButton) group.getChildAt(state);
		 radio.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		// Skip and start share this handler, so both lead to the guest screen; finish removes the
		// guide so it is not returned to.
		Tools.startActivity(this, GuestActivity.class);
		skip.setEnabled(true);
		start.setEnabled(false);
		finish();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen under the same "SplashScreen" page name that WelcomeActivity uses.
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
	protected void onDestroy() {
		super.onDestroy();
		image = null;
	}
}
