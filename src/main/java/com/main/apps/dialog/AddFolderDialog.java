/*
 * Asks the user for a folder name and, on OK, hands the trimmed text to the float widget manager
 * to add a folder. Title and message travel through fragment arguments, so they are still there
 * when the framework recreates the fragment.
 */
package com.main.apps.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.widget.FloatWidgetManager;

public class AddFolderDialog extends DialogFragment {

	private EditText mEditText;
	
	/**
	 * The empty public constructor lets the framework re-create the fragment; callers set the
	 * arguments through newInstance.
	 */
	public AddFolderDialog() {
		
	}
	
	public static AddFolderDialog newInstance(Context context, int title, int message) {
		// Resolves both resource ids to strings and delegates to the String overload.
		return newInstance(context, context.getString(title), context.getString(message));
	}

	public static AddFolderDialog newInstance(Context context, String title, String message) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		AddFolderDialog sDialog = new AddFolderDialog();
		sDialog.setArguments(args);
		return sDialog;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_add_folder, null);
		String strTitle = getArguments().getString("title");
		String strMessage = getArguments().getString("message");

		TextView tvMessage = (TextView) contentView.findViewById(R.id.message);
		tvMessage.setText(strMessage);
		
		// Kept in a field so the positive-button listener can read the entered text.
		mEditText = (EditText) contentView.findViewById(R.id.edittext);
		CustomAlertDialogBuilder sBuilder = new CustomAlertDialogBuilder(getActivity()).setTitle(strTitle)
				.setView(contentView).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String content = mEditText.getText().toString().trim();
						// Empty or whitespace-only input adds no folder, for example "  " trims to
						// "" and is ignored.
						if (!TextUtils.isEmpty(content)) {
							FloatWidgetManager.getInstance().addFolder(content);
							AddFolderDialog.this.dismiss();
						}
					}
				}).setNegativeButton(R.string.btn_cancel, null);
		return sBuilder.create();
	}

}
