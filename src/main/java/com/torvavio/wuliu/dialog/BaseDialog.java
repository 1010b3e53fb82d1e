/*
 * Wraps an Android Dialog in the ali_AlertDialog style, non-cancelable by default. Subclasses call
 * setContentView, which injects their annotated view fields from the layout before installing it.
 * show and dismiss skip the call when the dialog is already in the wanted state.
 */
package com.torvavio.wuliu.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.torvavio.wuliu.R;

import net.duohuo.dhroid.ioc.InjectUtil;

public class BaseDialog {
	protected Dialog dialog;
	/**
	 * Read by subclasses to decide whether to close after a button click.
	 */
	protected boolean autoClose = true;
	protected Context context;

	public BaseDialog(Context context){
		this.context = context;
		if(dialog == null){
			dialog = new Dialog(context, R.style.ali_AlertDialog);
			dialog.setCancelable(false);
		}
	}
	public void setContentView(View rootView){
		Window window = dialog.getWindow();
		// Injection has to happen before subclasses use their view fields; until then those fields
		// are null.
		InjectUtil.injectView(this, rootView);
		window.setContentView(rootView);
	}
	public void setContentView(int layoutId){
		Window window = dialog.getWindow();
		View rootView  = LayoutInflater.from(context).inflate(layoutId, null);
		InjectUtil.injectView(this, rootView);
		window.setContentView(rootView);
	}


	public void show(){
		try {
			if(dialog != null && !dialog.isShowing()){
				dialog.show();
			}
		}catch(Throwable e){
			e.printStackTrace();
			dialog = null;
		}
	}

	public void dismiss(){
		try {
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
		}catch(Throwable e){
			e.printStackTrace();
			dialog = null;
		}
	}

	public BaseDialog autoClose(boolean isAuto){
		this.autoClose = isAuto;
		return this;
	}

	public BaseDialog setCancelable(boolean isCancelable){
		dialog.setCancelable(isCancelable);
		return this;
	}
}
