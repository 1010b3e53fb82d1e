/*
 * A prompt dialog with a title, a message, left, middle and right buttons and a close button. The
 * setters return the dialog so they can be chained. Every button click goes through onClick. The
 * close button always dismisses. The left and right buttons first run their listener, if one is
 * set, and then dismiss when autoClose is on.
 */
package com.torvavio.wuliu.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvavio.wuliu.R;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 提示对话框：标题、提示语、左中右三个按钮和关闭按钮。按钮点击先回调监听，autoClose 为 true 时再关闭。
 */
public class PromptDialog extends BaseDialog implements View.OnClickListener {

	@InjectView(id = R.id.tv_title)
	private TextView tvTitle;
	@InjectView(id = R.id.tv_prompt)
	private TextView tvPrompt;
	@InjectView(id = R.id.btn_close)
	private TextView btnClose;
	@InjectView(id = R.id.btn_left)
	private Button btnLeft;
	@InjectView(id = R.id.btn_middle)
	private Button btnMiddle;
	@InjectView(id = R.id.btn_right)
	private Button btnRight;

	/**
	 * The middle button has no listener field, so clicking it only dismisses the dialog when
	 * autoClose is on.
	 */
	private View.OnClickListener leftListener;
	private View.OnClickListener rightListener;

	public PromptDialog(Context context) {
		super(context);
		// The layout is set before any view field is used; the listeners are attached after it.
		setContentView(R.layout.dlg_prompt);
		btnClose.setOnClickListener(this);
		btnLeft.setOnClickListener(this);
		btnMiddle.setOnClickListener(this);
		btnRight.setOnClickListener(this);
	}

	public PromptDialog setTitle(String title) {
		tvTitle.setText(title);
		return this;
	}

	public PromptDialog setTitleColor(int color) {
		tvTitle.setTextColor(color);
		return this;
	}

	public PromptDialog setTitleShow(boolean isShow) {
		tvTitle.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	public PromptDialog setPrompt(String prompt) {
		tvPrompt.setText(prompt);
		return this;
	}

	/**
	 * @param gravity 提示语的对齐方式（Gravity 值）
	 */
	public PromptDialog setPrompt(String prompt, int gravity) {
		tvPrompt.setGravity(gravity);
		return setPrompt(prompt);
	}

	public PromptDialog showPromptText(boolean isShow) {
		tvPrompt.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	public PromptDialog setLeftBtnText(String text) {
		btnLeft.setText(text);
		return this;
	}

	public PromptDialog setRightBtnText(String text) {
		btnRight.setText(text);
		return this;
	}

	public PromptDialog setLeftBtnTextColor(int color) {
		btnLeft.setTextColor(color);
		return this;
	}

	public PromptDialog setRightBtnTextColor(int color) {
		btnRight.setTextColor(color);
		return this;
	}

	public PromptDialog setLeftBtnListener(View.OnClickListener listener) {
		leftListener = listener;
		return this;
	}

	public PromptDialog setRightBtnListener(View.OnClickListener listener) {
		rightListener = listener;
		return this;
	}

	public PromptDialog showLeftBtn(boolean isShow) {
		btnLeft.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	public PromptDialog showRightBtn(boolean isShow) {
		btnRight.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	public PromptDialog showMiddleBtn(boolean isShow) {
		btnMiddle.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	public PromptDialog showCloseBtn(boolean isShow) {
		btnClose.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	/**
	 * false 时按钮不自动关闭对话框，由监听自己 dismiss。
	 */
	public PromptDialog setAutoDismiss(boolean isAuto) {
		// autoClose is inherited from BaseDialog. With it off, the right listener, for example,
		// must call dismiss itself or the dialog stays open.
		autoClose = isAuto;
		return this;
	}

	@Override
	public void onClick(View v) {
		// The close button ignores autoClose and runs no listener.
		if (v == btnClose) {
			dismiss();
			return;
		}
		// The listener runs before dismiss, so it can still read the dialog's views, or call
		// dismiss itself when autoClose is off.
		if (v == btnLeft && leftListener != null) {
			leftListener.onClick(v);
		} else if (v == btnRight && rightListener != null) {
			rightListener.onClick(v);
		}
		if (autoClose) {
			dismiss();
		}
	}
}
