/*
 * Shows an about dialog with the app version, in a custom-styled dialog that its OK button closes.
 */
package com.main.apps.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.util.Util;

public class AboutDialog extends DialogFragment {
	
	public static AboutDialog newInstance() {
		AboutDialog sDialog = new AboutDialog();
		return sDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View sView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_about, null);

		TextView tvVersion = (TextView) sView.findViewById(R.id.tv_version);
		// Formats the version_format string resource with the value from Util.getAppVersion, so
		// the resource needs one matching placeholder.
		tvVersion.setText(getString(R.string.version_format, Util.getAppVersion()));
		// The inflated layout becomes the entire content of a plain Dialog styled by
		// MCustomDialog, and the OK handler below captures this instance to dismiss it.
		final Dialog sDialog = new Dialog(getActivity(), R.style.MCustomDialog);
		sDialog.setContentView(sView);
		Button btnOk = (Button) sView.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sDialog.dismiss();
			}
		});
		return sDialog;
	}

}
