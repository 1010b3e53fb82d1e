/*
 * Shows a guide image over a list page from the given drawable resource; tapping the image closes
 * the popup.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.torvavio.wuliu.R;

/**
 * 列表页的引导图，点击图片关闭。
 */
public class PopupLead extends BasePopup {

	public PopupLead(Activity context, int drawableId) {
		super(context);
		setContentView(R.layout.popup_lead);
		ImageView ivLead = findById(R.id.iv_lead);
		ivLead.setImageResource(drawableId);
		ivLead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
