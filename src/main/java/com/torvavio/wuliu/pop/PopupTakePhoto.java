/*
 * Offers a choice between camera, photo album and cancel, and passes the choice to a PhotoUtil
 * built for the same Activity. The photo result goes to the same PhotoUtil. Callers set the path
 * or photo count through the delegating methods. They must also forward their onActivityResult
 * arguments to onResult so PhotoUtil can handle the returned photo.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.tools.PhotoUtil;

/**
 * 拍照选择器
 */
public class PopupTakePhoto extends BasePopup implements View.OnClickListener {
	private PhotoUtil photoUtil;

	public PopupTakePhoto(Activity context) {
		super(context);
		setContentView(R.layout.popup_take_photo);
		photoUtil = new PhotoUtil(context);
		findById(R.id.album).setOnClickListener(this);
		findById(R.id.camera).setOnClickListener(this);
		findById(R.id.cancel).setOnClickListener(this);
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.cancel:
				dismiss();
				break;

			case R.id.camera:
				photoUtil.openCamera();
				break;

			case R.id.album:
				photoUtil.openPics();
				break;
		}
		// Every click, including camera and album, closes the popup after the PhotoUtil call.
		dismiss();
	}

	public void setPath(String path) {
		photoUtil.setPath(path);

	}

	/**
	 * 传入拍照的张数
	 * 
	 * @param count
	 */
	public void changeCacheFileName(int count) {
		photoUtil.changeCacheFileName(count);
	}

	/**
	 * 拍照Activity的返回事件, 在你自Activity的onActivityResult()里调用
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @param onPhotoResult
	 */
	public void onResult(int requestCode, int resultCode, Intent data, PhotoUtil.OnPhotoResult onPhotoResult) {
		photoUtil.onResult(requestCode, resultCode, data, onPhotoResult);
	}
}
