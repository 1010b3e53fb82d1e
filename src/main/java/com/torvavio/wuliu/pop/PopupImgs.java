/*
 * A popup for viewing images. It shows either a paged gallery of ImageBean thumbnails with a row
 * of dots, or one ImageView filled from a URL or a Bitmap. The constructors and setImgs fill the
 * pager, and showImgs and showImage choose which views are visible before showing the popup in the
 * centre. initViewPager builds one ImageView and one RadioButton per image, and gives each
 * RadioButton an id equal to its page index so onPageSelected can check the matching dot. Images
 * load through Universal Image Loader, with one placeholder used while loading, for an empty URI
 * and on failure, and with disk caching.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.ImageBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.widget.viewpage.ViewPageAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图弹窗
 */
public class PopupImgs extends BasePopup implements ViewPager.OnPageChangeListener {

	private ViewPager vpImgs;
	private RadioGroup rgDot;
	private ImageView ivImage;
	private List<ImageBean> imgs;
	/**
	 * Shared by the pager pages and the single image, so all of them use the same placeholder and
	 * disk caching.
	 */
	private DisplayImageOptions options;

	public PopupImgs(Activity context) {
		super(context);
		setContentView(R.layout.popup_car_imgs);
		vpImgs = (ViewPager) findById(R.id.vp_imgs);
		rgDot = (RadioGroup) findById(R.id.rg_dot);
		ivImage = (ImageView) findById(R.id.iv_img);
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.launcher_pre)
				.showImageOnFail(R.drawable.launcher_pre).showImageOnLoading(R.drawable.launcher_pre).cacheOnDisk(true)
				.build();

	}

	public PopupImgs(Activity context, List<ImageBean> imgs) {
		this(context);
		this.imgs = imgs;
		initViewPager();
	}

	/**
	 * Single-image mode: the pager and dots are hidden and the URL is loaded into ivImage.
	 */
	public PopupImgs(Activity context, String imageUrl) {
		this(context);
		vpImgs.setVisibility(View.GONE);
		rgDot.setVisibility(View.GONE);
		ivImage.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(imageUrl, ivImage, options);
	}

	public void setImgs(List<ImageBean> imgs) {
		// This compares references, so passing the same list object again skips the rebuild even
		// if its contents changed.
		if (this.imgs != imgs) {
			this.imgs = imgs;
			initViewPager();
		}
	}

	public void setImage(String imageUrl) {
		ImageLoader.getInstance().displayImage(imageUrl, ivImage, options);
	}

	public void setImage(Bitmap bitmap) {
		ivImage.setImageBitmap(bitmap);
	}

	public void showImgs() {
		ivImage.setVisibility(View.GONE);
		vpImgs.setVisibility(View.VISIBLE);
		rgDot.setVisibility(View.VISIBLE);
		showAtCenter();
	}

	public void showImage() {
		vpImgs.setVisibility(View.GONE);
		rgDot.setVisibility(View.GONE);
		ivImage.setVisibility(View.VISIBLE);
		showAtCenter();
	}

	private void initViewPager() {
		// If Tools.isNotEmpty rejects the list, the pager and dots keep whatever they showed
		// before.
		if (Tools.isNotEmpty(imgs)) {
			String url = null;
			List<View> pageViews = new ArrayList<View>();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			Rect frame = new Rect();
			// The top of the visible window frame is taken as the status bar height and used as
			// each page's top padding.
			context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			ImageView iv;
			RadioButton rb;
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The dots of an earlier list go first.
			rgDot.removeAllViews();
			for (int i = 0; i < imgs.size(); i++) {
				iv = new ImageView(context);
				iv.setLayoutParams(lp);
				iv.setPadding(0, statusBarHeight, 0, 0);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				url = imgs.get(i).getThumb_l();
				imageLoader.displayImage(url, iv, options);
				pageViews.add(iv);
				rb = new RadioButton(context);
				rb.setButtonDrawable(R.drawable.dot_point_selector);
				rb.setPadding(5, 0, 5, 20);
				// Each dot's id equals its page index. For example, selecting the third page
				// (position 2) checks the RadioButton with id 2.
				rb.setId(i);
				rgDot.addView(rb);
			}
			// The first dot is checked to match setCurrentItem(0) below.
			rgDot.check(0);
			ViewPageAdapter vpAdapter = new ViewPageAdapter(pageViews);
			vpAdapter.setLoop(false);
			vpImgs.setAdapter(vpAdapter);
			vpImgs.setCurrentItem(0);
			// Tapping the pager closes the popup.
			vpImgs.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			vpImgs.setOnPageChangeListener(this);
		}
	}

	/**
	 * Moving the pager to a new page fires onPageSelected, which moves the dot along with it.
	 */
	public void setCurrentItem(int index) {
		if (vpImgs != null) {
			vpImgs.setCurrentItem(index);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Works because each dot's id was set to its page index in initViewPager.
		rgDot.check(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
