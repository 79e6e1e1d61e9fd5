/*
 * Shows an available update as a dialog-like activity filled from intent extras, which either
 * queues the new package for download or just closes. The static starter writes the extras that
 * onCreate reads back, so both must use the same keys.
 */
package com.main.apps.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.BaseActivity;
import com.main.apps.download.DownloadService;

public class UpdateAlertDialog extends BaseActivity implements View.OnClickListener {

	private String mDownloadUrl;
	private String mUpdateInfo;
	private String mVersion;
	private int mVersionCode;

	public static void actionUpdateAlertDialog(Context context, String updateInfo, String downloadUrl, String version, int versionCode) {
		Intent sIntent = new Intent(context, UpdateAlertDialog.class);
		// NEW_TASK lets callers start it from a non-activity context; CLEAR_TOP clears activities
		// above an existing instance of this screen.
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		sIntent.putExtra("downloadUrl", downloadUrl);
		sIntent.putExtra("updateInfo", updateInfo);
		sIntent.putExtra("version", version);
		sIntent.putExtra("versionCode", versionCode);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.layout_dialog_update);
		mDownloadUrl = getIntent().getStringExtra("downloadUrl");
		mUpdateInfo = getIntent().getStringExtra("updateInfo");
		mVersion = getIntent().getStringExtra("version");
		// A missing versionCode extra falls back to 0.
		mVersionCode = getIntent().getIntExtra("versionCode", 0);
		TextView tvTitle = (TextView) findViewById(R.id.alertTitle);
		TextView tvMessage = (TextView) findViewById(R.id.message);
		TextView tvInfo = (TextView) findViewById(R.id.update_info);
		tvTitle.setText(R.string.dialog_title_update);
		tvMessage.setText(mUpdateInfo);
		tvInfo.setText(getResources().getString(R.string.update_new_version, mVersion));
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// Queues the update for this app's own package name, with the URL, version and version
			// code taken from the intent.
			DownloadService.downloadApp(this, -1, 0, getApplication().getPackageName(), mDownloadUrl, mVersion, mVersionCode, 0, 0, false);
			showToast(R.string.prompt_add_down);
			// The screen closes right after queuing; the download itself runs in the service.
			finish();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}
}
