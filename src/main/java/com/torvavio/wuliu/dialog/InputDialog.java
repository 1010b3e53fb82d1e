/*
 * Input dialog built from the dlg_input layout: a main text field with optional extras. The extras
 * are six price-mode check boxes with a remark field, a member-code and password pair for store
 * login, and a text prefix. Callers configure it through chained setters, attach an
 * OnInputCallBack or an OnStoreInputCallBack, then call show, which also focuses the field and
 * raises the keyboard. The OK button passes trimmed text to the callbacks, whose boolean result
 * decides whether the dialog closes.
 */
package com.torvavio.wuliu.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavio.wuliu.R;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public class InputDialog extends BaseDialog implements TextWatcher{

	/**
	 * These fields are filled from dlg_input when BaseDialog.setContentView runs.
	 */
	@InjectView(id = R.id.tv_title)
	private TextView tvTitle;
	@InjectView(id = R.id.edt_input)
	private EditText edtInput;

	@InjectView(id = R.id.code)
	private EditText code;
	@InjectView(id = R.id.offerIt)
	private CheckBox offerIt;
	@InjectView(id = R.id.offerTon)
	private CheckBox offerTon;
	@InjectView(id = R.id.offerSt)
	private CheckBox offerSt;
	@InjectView(id = R.id.offerCon1)
	private CheckBox offerCon1;
	@InjectView(id = R.id.offerCon2)
	private CheckBox offerCon2;
	@InjectView(id = R.id.offerCon3)
	private CheckBox offerCon3;
	@InjectView(id = R.id.offer)
	private LinearLayout offer;

	@InjectView(click = "onClick", id = R.id.btn_cancel)
	protected Button btnCancel;
	@InjectView(click = "onClick", id = R.id.btn_ok)
	protected Button btnOk;
	@InjectView(id = R.id.reMark)
	protected EditText reMark;
	@InjectView(id = R.id.tv_prefix)
	protected TextView tvPrefix;

	private OnInputCallBack callback;
	private OnStoreInputCallBack storeInputCallBack;
	private boolean resetText;
	/**
	 * Fetched in the constructor and used by show to raise the keyboard.
	 */
	private InputMethodManager imm;

	/**
	 * setContentView must come first, because it injects edtInput, which the listener line then
	 * uses.
	 */
	@SuppressLint("InflateParams")
	public InputDialog(Activity context) {
		super(context);
		setContentView(R.layout.dlg_input);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		edtInput.addTextChangedListener(this);
	}

	public InputDialog setCancelText(String text) {
		btnCancel.setText(text);
		return this;
	}


	public InputDialog setTitle(String title) {
		tvTitle.setText(title);
		return this;
	}

	public InputDialog setText(String text) {
		edtInput.setText(text);
		return this;
	}

	public InputDialog showOfferCheck(boolean isShow){
		offer.setVisibility(isShow?View.VISIBLE:View.GONE);
		reMark.setVisibility(isShow?View.VISIBLE : View.GONE);
		reMark.setHint("请输入报价备注");
		return this;
	}

	/**
	 * Inverse of showOfferCheck for the check-box row: true hides it and shows remark and code,
	 * turning edtInput into a username field and reMark into a password field. Hints and input
	 * types are set for both true and false.
	 */
	public InputDialog showStore(boolean isShow){
		offer.setVisibility(isShow?View.GONE:View.VISIBLE);
		reMark.setVisibility(isShow?View.VISIBLE : View.GONE);
		code.setVisibility(isShow?View.VISIBLE : View.GONE);
		code.setHint("请输入会员代码");
		edtInput.setHint("请输入仓储系统用户名");
		reMark.setHint("请输入仓储系统密码");
		edtInput.setInputType(InputType.TYPE_CLASS_TEXT);
		reMark.setInputType(InputType.TYPE_CLASS_TEXT);
		return this;
	}

	public InputDialog showPrefix(boolean isShow){
		tvPrefix.setVisibility(isShow ? View.VISIBLE : View.GONE);
		return this;
	}

	public String getPrefix(){
		return tvPrefix.getText().toString();
	}

	public InputDialog setPrefix(String prefix) {
		this.tvPrefix.setText(prefix);
		return this;
	}

	public InputDialog setOnInputCallBack(OnInputCallBack callback) {
		this.callback = callback;
		return this;
	}

	public InputDialog setOnStoreInputCallBack(OnStoreInputCallBack storeInputCallBack) {
		this.storeInputCallBack = storeInputCallBack;
		return this;
	}

	/**
	 * setOfferChecked overwrites this hint whenever a box becomes checked.
	 */
	public InputDialog setHint(String hint) {
		edtInput.setHint(hint);
		return this;
	}
	public InputDialog setInputType(int type){
		edtInput.setInputType(type);
		return this;
	}
    public InputDialog showReMark(){
		reMark.setVisibility(View.VISIBLE);
		return this;
    }
	public String getReMark(){
		return reMark.getEditableText().toString();
	}
	/**
	 * Makes the six boxes act like radio buttons: checking one unchecks the other five and sets
	 * the hint for its mode. The modes are per ton, flat price, per cubic meter, or per container
	 * of 1*20, 2*20 or 1*40. Unchecking does nothing, so all boxes can end up unchecked.
	 */
	public InputDialog setOfferChecked(CompoundButton buttonView, boolean isChecked){
		if(isChecked) {
			if (buttonView.getId() == R.id.offerTon) {
				offerIt.setChecked(false);
				offerSt.setChecked(false);
				offerCon1.setChecked(false);
				offerCon2.setChecked(false);
				offerCon3.setChecked(false);
				setHint("请输入每吨价格/元");

			} else if (buttonView.getId() == R.id.offerIt) {
				offerTon.setChecked(false);
				offerSt.setChecked(false);
				offerCon1.setChecked(false);
				offerCon2.setChecked(false);
				offerCon3.setChecked(false);
				setHint("请输入该单一口价/元");

			} else if (buttonView.getId() == R.id.offerSt) {
				offerTon.setChecked(false);
				offerIt.setChecked(false);
				offerCon1.setChecked(false);
				offerCon2.setChecked(false);
				offerCon3.setChecked(false);
				setHint("请输入每立方价格/元");

			}else if (buttonView.getId() == R.id.offerCon1) {
				offerTon.setChecked(false);
				offerIt.setChecked(false);
				offerSt.setChecked(false);
				offerCon2.setChecked(false);
				offerCon3.setChecked(false);
				setHint("请输入每个货柜(1*20)价格/元");

			}else if (buttonView.getId() == R.id.offerCon2) {
				offerTon.setChecked(false);
				offerIt.setChecked(false);
				offerSt.setChecked(false);
				offerCon1.setChecked(false);
				offerCon3.setChecked(false);
				setHint("请输入每个货柜(2*20)价格/元");

			}else if (buttonView.getId() == R.id.offerCon3) {
				offerTon.setChecked(false);
				offerIt.setChecked(false);
				offerSt.setChecked(false);
				offerCon1.setChecked(false);
				offerCon2.setChecked(false);
				setHint("请输入每个货柜(1*40)价格/元");
			}
		}
		return this;
	}

	/**
	 * 设置最大输入长度
	 * @param maxLength 最大长度
	 */
	public InputDialog setMaxLength(int maxLength){
		// Replaces any earlier filters, so setMaxLength(6) leaves only a 6-character limit.
		InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
		edtInput.setFilters(filters);
		return this;
	}

	/**
	 * Each of these six setters attaches one box's listener, and the dialog adds none itself, so
	 * setOfferChecked runs only if a caller routes the listeners into it.
	 */
	public InputDialog setOfferTonCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		offerTon.setOnCheckedChangeListener(listener);
		return this;
	}

	public InputDialog setOfferItCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		offerIt.setOnCheckedChangeListener(listener);
		return this;
	}
	public InputDialog setOfferStCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		offerSt.setOnCheckedChangeListener(listener);
		return this;
	}
	public InputDialog setOfferCon1CheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		offerCon1.setOnCheckedChangeListener(listener);
		return this;
	}
	public InputDialog setOfferCon2CheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		offerCon2.setOnCheckedChangeListener(listener);
		return this;
	}
	public InputDialog setOfferCon3CheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		offerCon3.setOnCheckedChangeListener(listener);
		return this;
	}

	/**
	 * Bound to both buttons through the InjectView click attribute.
	 */
	public void onClick(View v) {
	switch (v.getId()) {
		case R.id.btn_ok:
			// A false result keeps the dialog open and also skips the store callback.
			if (callback != null) {
				String input = edtInput.getText().toString().trim();
				boolean isDismiss = callback.onCallback(input);
				if (!isDismiss) {
					return;
				}
			}

			// Reached only when callback is null or returned true. It passes the trimmed main text
			// and the trimmed reMark text, and closes the dialog on true.
			if(storeInputCallBack != null){
				String input = edtInput.getText().toString().trim();
				String password = reMark.getText().toString().trim();
				boolean isDismiss = storeInputCallBack.onCallback(input, password);
				if (!isDismiss) {
					return;
				}
				dismiss();
			}

			break;
		case R.id.btn_cancel:
			if (callback != null) {
				callback.onCancel();
			}
			break;
		default:
			break;
		}
		// With autoClose false the caller must dismiss. If the store branch already closed the
		// dialog, this call finds it hidden and does nothing.
		if (autoClose) {
			dismiss();
		}

	}


	@Override
	public void show() {
		try {
			if(dialog != null && !dialog.isShowing()){
				dialog.show();
				edtInput.requestFocus();
				edtInput.postDelayed(new Runnable() {
					@Override
					public void run() {
						imm.showSoftInput(edtInput, 0);
					}
				}, 40);

			}
		} catch (Throwable e) {
			e.printStackTrace();
			dialog = null;
		}
	}


	public EditText getEdtInput() {
		return edtInput;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * These setters only replace the field; the old box stays in the layout, and later calls act
	 * on the new object.
	 */
	public CheckBox getOfferIt() {
		return offerIt;
	}

	public void setOfferIt(CheckBox offerIt) {
		this.offerIt = offerIt;
	}

	public CheckBox getOfferTon() {
		return offerTon;
	}

	public void setOfferTon(CheckBox offerTon) {
		this.offerTon = offerTon;
	}

	public CheckBox getOfferSt() {
		return offerSt;
	}

	public void setOfferSt(CheckBox offerSt) {
		this.offerSt = offerSt;
	}

	public CheckBox getOfferCon1() {
		return offerCon1;
	}

	public void setOfferCon1(CheckBox offerCon1) {
		this.offerCon1 = offerCon1;
	}

	public CheckBox getOfferCon2() {
		return offerCon2;
	}

	public void setOfferCon2(CheckBox offerCon2) {
		this.offerCon2 = offerCon2;
	}

	public CheckBox getOfferCon3() {
		return offerCon3;
	}

	public void setOfferCon3(CheckBox offerCon3) {
		this.offerCon3 = offerCon3;
	}

	public interface OnInputCallBack {
		/**
		 * 如果返回false则不关闭弹框
		 */
		boolean onCallback(String text);

		void onCancel();
	}

	/**
	 * On true, onClick dismisses the dialog itself, whatever autoClose is.
	 */
	public interface OnStoreInputCallBack {
		/**
		 * 如果返回false则不关闭弹框
		 */
		boolean onCallback(String name, String password);

		void onCancel();
	}
}
