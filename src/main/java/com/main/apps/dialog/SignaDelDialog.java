package com.main.apps.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.BaseActivity;
import com.main.apps.util.PackageUtil;

/**
 * 签名不一致提示：已安装的同名应用签名不同，需先卸载才能安装新包
 */
public class SignaDelDialog extends BaseActivity implements View.OnClickListener {

	private String mPkg;

	public static void actionSignaDelDialog(Context context, String pkg) {
		Intent sIntent = new Intent(context, SignaDelDialog.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		sIntent.putExtra("pkg", pkg);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.layout_dialog_update);
		mPkg = getIntent().getStringExtra("pkg");
		((TextView) findViewById(R.id.alertTitle)).setText("签名不一致");
		((TextView) findViewById(R.id.message)).setText("已安装的应用与新安装包签名不一致，需要先卸载已安装的应用才能安装，是否卸载？");
		((TextView) findViewById(R.id.update_info)).setText(mPkg);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			PackageUtil.uninstallApp(this, mPkg);
		}
		finish();
	}
}
