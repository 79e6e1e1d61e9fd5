/*
 * Shows a prize-won screen built from the prize number and prize level passed in the launching
 * intent, and collects a mobile number to claim the prize. A valid number is sent with the prize
 * number as an "updateLuckyDraw.do" request through MktHttpClient. The shared response handler
 * finishes the screen only on success. The back key is swallowed, so the screen closes only after
 * a successful submit or a confirmed tap on the close image.
 */
package com.evreria.cathaymarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.util.MktJsonConst;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class ActivityYouWin extends Activity implements MktJsonConst {

	public static final String KEY_PRIZE_NUMBER = "Key.ActivityYouWin.PrizeNum";

	public static final String KEY_PRIZE_LEVEL = "Key.ActivityYouWin.PrizeLevel";

	/**
	 * One handler serves every submit: success finishes the activity, while failure leaves it open
	 * so the user can submit again.
	 */
	private final TextHttpResponseHandler mHandler = new TextHttpResponseHandler() {

		@Override
		public void onFailure(String responseBody, Throwable error) {
		}

		@Override
		public void onSuccess(int statusCode, String responseBody) {
			ActivityYouWin.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_you_win);

		/* 添加到活动列表，便于进行全盘扫尾 */
		MktApp.instance().addActivity(this);

		Button btnConfirm = (Button) findViewById(R.id.btn_lottery_num);
		String str = getIntent().getStringExtra(KEY_PRIZE_NUMBER);
		// The prize number extra fills the button label's format pattern, and the same extra is
		// read again later as the prizeNum request parameter.
		str = String.format(getString(R.string.finish_when_inputed), str);
		btnConfirm.setText(str);
		ImageView iv = (ImageView) findViewById(R.id.imageview_lottery_close);
		TextView tv = (TextView) findViewById(R.id.textview_lottery_luckytips);
		// The text view's own layout text serves as the format pattern, filled with the prize
		// level extra.
		SpannableString span = new SpannableString(String.format(tv.getText()
				.toString(), getIntent().getStringExtra(KEY_PRIZE_LEVEL)));
		// Colors only the character at index 5 red (start 5 inclusive, end 6 exclusive), so the
		// formatted text must be at least six characters long or setSpan throws.
		span.setSpan(new ForegroundColorSpan(0xFFFF0000), 5, 6,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Enlarges that same character to the view's text size in pixels plus 35, so text sized 40
		// px gives a 75 px character.
		span.setSpan(
				new AbsoluteSizeSpan((int) (tv.getTextSize() + 35)), 5,
				6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(span);

		final EditText et = (EditText) findViewById(R.id.edittext_win_cellphone);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ActivityYouWin.this).setMessage(
						R.string.lottery_close_tip).setPositiveButton(
						R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String cellphone = et.getText().toString();
				// matches tests the whole string, so only exactly eleven digits starting with 1
				// pass: 13912345678 is accepted, while the ten-digit 1391234567 or a number with
				// spaces is rejected.
				if (cellphone.toString().matches("1\\d{10}")) {
					RequestParams rp = new RequestParams();
					rp.put("prizeNum",
							getIntent().getStringExtra(KEY_PRIZE_NUMBER));
					rp.put("mobileNumber", cellphone);

					// The reply goes to mHandler, which closes this screen only when the request
					// succeeds.
					MktHttpClient.instance().doGet("updateLuckyDraw.do", rp,
							mHandler, true);
				} else {
					new AlertDialog.Builder(ActivityYouWin.this).setMessage(
							R.string.input_correct_celphone).setPositiveButton(
							R.string.yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							}).show();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the user on this screen; every other key gets the default
		// handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
