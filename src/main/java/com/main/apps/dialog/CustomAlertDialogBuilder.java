package com.main.apps.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

/**
 * 应用内统一风格的对话框构造器，各 set 方法返回本类以便链式调用
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

	public CustomAlertDialogBuilder(Context context) {
		super(context, AlertDialog.THEME_HOLO_LIGHT);
	}

	@Override
	public CustomAlertDialogBuilder setTitle(int titleId) {
		super.setTitle(titleId);
		return this;
	}

	@Override
	public CustomAlertDialogBuilder setTitle(CharSequence title) {
		super.setTitle(title);
		return this;
	}

	@Override
	public CustomAlertDialogBuilder setMessage(int messageId) {
		super.setMessage(messageId);
		return this;
	}

	@Override
	public CustomAlertDialogBuilder setMessage(CharSequence message) {
		super.setMessage(message);
		return this;
	}

	@Override
	public CustomAlertDialogBuilder setView(View view) {
		super.setView(view);
		return this;
	}

	@Override
	public CustomAlertDialogBuilder setPositiveButton(int textId, OnClickListener listener) {
		super.setPositiveButton(textId, listener);
		return this;
	}

	@Override
	public CustomAlertDialogBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
		super.setPositiveButton(text, listener);
		return this;
	}

	@Override
	public CustomAlertDialogBuilder setNegativeButton(int textId, OnClickListener listener) {
		super.setNegativeButton(textId, listener);
		return this;
	}

	@Override
	public CustomAlertDialogBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
		super.setNegativeButton(text, listener);
		return this;
	}

	@Override
	public CustomAlertDialogBuilder setNeutralButton(CharSequence text, OnClickListener listener) {
		super.setNeutralButton(text, listener);
		return this;
	}
}
