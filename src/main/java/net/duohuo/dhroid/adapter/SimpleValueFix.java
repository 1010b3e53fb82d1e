/*
 * Applies the built-in display conversions chosen by a ValueMap's type code. FIX_RMB turns a
 * number into a formatted string. The other three codes act on the view itself, either by setting
 * its visibility or by loading an image, and return a marker string in place of the value. An
 * unknown code returns the value unchanged.
 */
package net.duohuo.dhroid.adapter;

import android.view.View;
import android.widget.ImageView;

import com.torvavio.wuliu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SimpleValueFix implements ValueFix {

	public static final int FIX_RMB = 1;
	public static final int FIX_ONE_TOSHOW = FIX_RMB + 1;
	public static final int FIX_OVERZERO_TOSHOW = FIX_RMB + 2;
	public static final int HEAD_PHOTO = FIX_RMB + 3;

	@Override
	public Object fix(View itemView, Object value, int type) {
		switch (type) {
		case FIX_RMB:
			if (isNumber(value)) {
				// Example: 12.6 is formatted with "%.0f" as "13" after the prefix; zero and
				// non-numbers get a fixed text.
				double temp = Double.parseDouble(value.toString());
				if (temp == 0) {
					value = "\u9427\u501f\u5f4d\u6d60\ufffd";
				} else {
					value = "\u951f\ufffd" + String.format("%.0f", temp);
				}
			} else {
				value = "\u9427\u501f\u5f4d\u6d60\ufffd";
			}
			break;
		case FIX_ONE_TOSHOW:
			// Compares the string form, so both Integer 1 and "1" show the view, but 1.0 does not.
			if (value != null && "1".equals(value.toString())) {
				itemView.setVisibility(View.VISIBLE);
			} else {
				itemView.setVisibility(View.GONE);
			}
			// The view is handled here, so this marker is returned in place of the value.
			value = "**AlreadDealTheValue**";
			break;
		case FIX_OVERZERO_TOSHOW:
			if (isNumber(value)) {
				double temp = Double.parseDouble(value.toString());
				if (temp > 0) {
					itemView.setVisibility(View.VISIBLE);
				} else {
					itemView.setVisibility(View.GONE);
				}
			} else {
				itemView.setVisibility(View.GONE);
			}
			value = "**AlreadDealTheValue**";
			break;
		case HEAD_PHOTO:
			// A view that is not an ImageView is left unchanged, but the marker is still returned.
			if (itemView instanceof ImageView) {
				ImageView iv = (ImageView) itemView;
				if (value == null) {
					iv.setImageResource(R.drawable.launcher);
				} else {
					ImageLoader.getInstance().displayImage(value.toString(), iv, getHeadPhotoOption());
				}
			}
			value = "**AlreadDealTheValue**";
			break;
		}
		return value;
	}

	public boolean isNumber(Object value) {
		// Only Number instances count, so a numeric string such as "5" is not treated as a number.
		return (value != null) && (value instanceof Number);

	}

	/**
	 * Built lazily with double-checked locking; volatile makes the fully built options visible to
	 * other threads.
	 */
	private static volatile DisplayImageOptions options;

	public static DisplayImageOptions getHeadPhotoOption() {
		if (options == null) {
			synchronized (SimpleValueFix.class) {
				if (options == null) {
					options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.launcher).showImageOnFail(R.drawable.launcher).showImageOnLoading(R.drawable.launcher).cacheInMemory(true)
							.cacheOnDisk(true).build();

				}
			}
		}
		return options;
	}

}
