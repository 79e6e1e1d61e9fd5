package com.main.apps.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.main.apps.net.HttpController;

/**
 * 用户反馈：意见 + 联系方式，提交到服务器
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private EditText mOpinion;
	private EditText mContact;

	public static void actionFeedbackActivityForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, FeedbackActivity.class), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("意见反馈");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mOpinion = new EditText(this);
		mOpinion.setHint("请输入您的意见");
		mOpinion.setMinLines(4);
		mContact = new EditText(this);
		mContact.setHint("联系方式(QQ/邮箱/电话)");
		Button submit = new Button(this);
		submit.setText("提交");
		submit.setOnClickListener(this);
		layout.addView(mOpinion);
		layout.addView(mContact);
		layout.addView(submit);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		String opinion = mOpinion.getText().toString().trim();
		if (TextUtils.isEmpty(opinion)) {
			showToast("请输入您的意见");
			return;
		}
		HttpController.getInstance().feedback(opinion, mContact.getText().toString().trim(), null);
		setResult(RESULT_OK);
		finish();
	}
}
