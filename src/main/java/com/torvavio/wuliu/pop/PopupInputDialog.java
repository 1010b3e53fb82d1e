/*
 * Shows a dialog with one text box, a title, an optional prompt line and an optional prefix label,
 * and hands the trimmed text to an OnInputCallBack when OK is pressed. The setters return the
 * dialog, so calls can be chained before show(). show() focuses the box, moves the caret to the
 * end and raises the soft keyboard. The dialog also watches its own text: with prohibitChinese set
 * it rewrites the box through Tools.stringFilter, and with toUppercase set it upper-cases the text
 * on every change.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.dialog.BaseDialog;
import com.torvavio.wuliu.tools.Tools;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public class PopupInputDialog extends BaseDialog implements TextWatcher {

	@InjectView(id = R.id.tv_title)
	private TextView tvTitle;
	@InjectView(id = R.id.edt_input)
	private EditText edtInput;
	@InjectView(click = "onClick", id = R.id.btn_cancel)
	protected Button btnCancel;
	@InjectView(click = "onClick", id = R.id.btn_ok)
	protected Button btnOk;
	@InjectView(id = R.id.tv_prompt)
	private TextView tvPrompt;
	@InjectView(id = R.id.tv_prefix)
	protected TextView tvPrefix;

	private OnInputCallBack callback; // 回调接口
	/**
	 * Stays 0 unless a constructor or initDialog supplies it, and is passed back unchanged to
	 * onCallback so one callback can serve several dialogs.
	 */
	private int viewId; // 回调时传回的标识id
	private boolean prohibitChinese = false; // 是否禁止用户输入中文
	private InputMethodManager imm;
	private boolean toUppercase = false; // 是否自动将输入转换成大写

	public PopupInputDialog(Activity context) {
		super(context);
		setContentView(R.layout.popup_input_dialog);
		imm = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The dialog listens to its own box so that onTextChanged can apply the Chinese filter and
		// the upper-casing.
		edtInput.addTextChangedListener(this);
	}

	public PopupInputDialog(Activity context, int viewId) {
		super(context);
		setContentView(R.layout.popup_input_dialog);
		imm = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		edtInput.addTextChangedListener(this);
		this.viewId = viewId;
	}

	public PopupInputDialog(Activity context, String text) {
		super(context);
		setContentView(R.layout.popup_input_dialog);
		imm = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		edtInput.addTextChangedListener(this);
		edtInput.setText(text);
	}

	public PopupInputDialog(Activity context, String text, int viewId) {
		super(context);
		setContentView(R.layout.popup_input_dialog);
		imm = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		edtInput.addTextChangedListener(this);
		edtInput.setText(text);
		this.viewId = viewId;
	}

	public void setProhibitChinese(boolean prohibitChinese) {
		this.prohibitChinese = prohibitChinese;
	}
	
	public void setToUppercase(boolean toUppercase) {
		this.toUppercase = toUppercase;
	}

	public PopupInputDialog initDialog(int id, String text, String title) {
		viewId = id;
		edtInput.setText(text);
		tvTitle.setText(title);
		return this;
	}
	public PopupInputDialog setCancelText(String text) {
		btnCancel.setText(text);
		return this;
	}

	public PopupInputDialog setTitle(String title) {
		tvTitle.setText(title);
		return this;
	}

	public PopupInputDialog setText(String text) {
		edtInput.setText(text);
		return this;
	}
	public PopupInputDialog setPromptText(String text) {
		// The prompt line can start hidden; setting any text makes it visible, and nothing in this
		// class hides it again.
		if (tvPrompt.getVisibility() == View.GONE) {
			tvPrompt.setVisibility(View.VISIBLE);
		}
		tvPrompt.setText(text);
		return this;
	}

	/**
	 * 使用默认的前缀布局，或者没有前缀
	 */
	public PopupInputDialog showPrefix(boolean isShow) {
		tvPrefix.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	/**
	 * 获取输入框左侧的文字字符串
	 */
	public String getPrefix() {
		return tvPrefix.getText().toString();
	}

	/**
	 * 设置输入框左侧的文字提示信息
	 */
	public PopupInputDialog setPrefix(String prefix) {
		tvPrefix.setText(prefix);
		return this;
	}

	public PopupInputDialog setOnInputCallBack(OnInputCallBack callback) {
		this.callback = callback;
		return this;
	}

	public PopupInputDialog setHint(String hint) {
		edtInput.setHint(hint);
		return this;
	}

	public PopupInputDialog setInputType(int type) {
		edtInput.setInputType(type);
		return this;
	}

	/**
	 * 设置输入框的过滤器
	 */
	public PopupInputDialog setFilters(InputFilter[] filters) {
		edtInput.setFilters(filters);
		return this;
	}

	/**
	 * 设置输入框的最大可输入字符长度
	 */
	public PopupInputDialog setMaxLength(int length) {
		// Replaces every filter on the box, including any set by setFilters, so include a
		// LengthFilter in setFilters when both are needed.
		InputFilter[] filters = { new InputFilter.LengthFilter(length) };
		edtInput.setFilters(filters);
		return this;
	}

	public void onClick(View v) {
		Tools.hideKeyboard(v);
		switch (v.getId()) {
		case R.id.btn_cancel:
			if (callback != null) {
				callback.onCancel();
			}
			break;
		case R.id.btn_ok:
			if (callback != null) {
				String input = edtInput.getText().toString().trim();
				// A false return leaves this method before the close step, so the dialog stays
				// open with its text; true, or no callback at all, falls through to it.
				if(!callback.onCallback(viewId, input)){
					return;
				}
			}
			break;
		}
		// Both buttons close the dialog only when the inherited autoClose flag is set.
		if (autoClose) {
			dismiss();
		}
	}

	@Override
	public void show() {
		try {
			// Does nothing when the dialog is already showing or was dropped after an earlier
			// failure.
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
				edtInput.requestFocus();
				edtInput.setSelection(edtInput.getText().length());
				// The keyboard request is posted to run 50 ms later instead of being made straight
				// after dialog.show().
				edtInput.postDelayed(new Runnable() {

					@Override
					public void run() {
						imm.showSoftInput(edtInput, 0);
					}
				}, 50);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Nulling the dialog turns every later call to show() into a no-op.
			dialog = null;
		}
	}

	public EditText getEdtInput() {
		return edtInput;
	}

	public interface OnInputCallBack {
		/**
		 * Dialog回调时执行
		 *
		 * @param viewId
		 *            创建或初始化Dialog时传入的标识id
		 * @param text
		 *            输入框内的字符串
		 */
		boolean onCallback(int viewId, String text);

		/**
		 * 用户取消输入时执行
		 */
		void onCancel();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			if (prohibitChinese) {
				String input = edtInput.getText().toString();
				String filtered = Tools.stringFilter(input);
				// The toast appears when filtering changes the length, while the rewrite below
				// happens on any difference and moves the caret to the end.
				if (filtered.length() != input.length()) {
					Tools.toast("不支持中文字符");
				}
				if (!input.equals(filtered)) {
					// The listener is still attached here, so this setText re-enters onTextChanged
					// with the filtered text.
					edtInput.setText(filtered);
					// 设置新的光标所在位置
					edtInput.setSelection(filtered.length());
				}
			}
			
			if (toUppercase) {
				// Detached while rewriting, since setText would otherwise call this method again
				// for its own change.
				edtInput.removeTextChangedListener(this);
				// The box's text, not s: s is the text before the Chinese filter above ran.
				String text = edtInput.getText().toString();
				edtInput.setText(text.toUpperCase());
				edtInput.setSelection(text.length());
				edtInput.addTextChangedListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Tools.log(e.toString());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
