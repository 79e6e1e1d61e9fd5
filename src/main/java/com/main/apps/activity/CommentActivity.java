package com.main.apps.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.main.apps.entity.AppInfo;
import com.main.apps.net.HttpController;

/**
 * 写评论：评分、昵称、标题、内容，提交成功后返回 RESULT_OK
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener {
	private AppInfo mAppInfo;
	private RatingBar mRatingBar;
	private EditText mNickName, mTitle, mComment;
	private Button mSubmit;

	public static void actionCommentForResult(Activity activity, int requestCode, AppInfo appInfo) {
		Intent sIntent = new Intent(activity, CommentActivity.class);
		sIntent.putExtra("appInfo", appInfo);
		activity.startActivityForResult(sIntent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppInfo = getIntent().getParcelableExtra("appInfo");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(mAppInfo.title);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mRatingBar = new RatingBar(this);
		mRatingBar.setNumStars(5);
		mRatingBar.setStepSize(1);
		mRatingBar.setRating(5);
		layout.addView(mRatingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mNickName = field(layout, "昵称");
		mTitle = field(layout, "标题");
		mComment = field(layout, "评论内容");
		mSubmit = new Button(this);
		mSubmit.setText("提交");
		mSubmit.setOnClickListener(this);
		layout.addView(mSubmit);
		setContentView(layout);
	}

	private EditText field(LinearLayout layout, String hint) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		layout.addView(edit);
		return edit;
	}

	@Override
	public void onClick(View v) {
		String comment = mComment.getText().toString().trim();
		if (TextUtils.isEmpty(comment)) {
			showToast("请输入评论内容");
			return;
		}
		mSubmit.setEnabled(false);
		HttpController.getInstance().Comment(mAppInfo.sId, (int) mRatingBar.getRating(),
				mNickName.getText().toString().trim(), mTitle.getText().toString().trim(), comment,
				new HttpController.HttpListener() {
					@Override
					public void CommentCallBack(final int progress, final boolean bResult) {
						if (progress != 100) {
							return;
						}
						runOnUiThread(new Runnable() {
							public void run() {
								if (bResult) {
									setResult(RESULT_OK);
									finish();
								} else {
									mSubmit.setEnabled(true);
								}
							}
						});
					}
				});
	}
}
