/*
 * Entry screen whose destruction ends the whole app through MktApp.exitAppException. The back key
 * must be pressed twice within two seconds to finish it.
 */
package com.evreria.cathaymarket;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class OnlineActivity extends Activity {

	private long millis = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_entrance);

		/* 添加到活动列表，便于进行全盘扫尾 */
		MktApp.instance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MktApp.instance().exitAppException();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			long curnt = System.currentTimeMillis();
			// 两秒内再次按返回键才退出
			if (curnt - millis >= 2 * 1000) {
				// A first press, or one at least 2000 ms after the last, only toasts and records
				// the time: presses at 10000 and 11500 ms finish the screen, while 10000 and 12500
				// ms just toast twice. Because millis starts at 0, the first press always toasts.
				MktApp.instance().toast(R.string.press_again_exit);
				millis = curnt;
			} else {
				finish();
			}
		}
		// Back is always consumed here, so the default back handling never runs.
		return KeyEvent.KEYCODE_BACK == keyCode ? true : super.onKeyDown(
				keyCode, event);
	}
}
