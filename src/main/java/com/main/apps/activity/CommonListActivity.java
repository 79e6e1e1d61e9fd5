package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import com.main.apps.entity.BaseEntity;
import com.main.apps.fragment.AppListFragment;
import com.main.apps.fragment.CourseListFragment;
import com.main.apps.fragment.DualImageFragment;

/**
 * 通用列表页：标题 + 一个列表Fragment(教程列表 -4，双图专题 -9，其它为应用/专题列表)
 */
public class CommonListActivity extends BaseActivity {

	private int mContentId;

	public static void actionCommonListActivity(Context context, String title, long from, long type,
			BaseEntity entity) {
		Intent sIntent = new Intent(context, CommonListActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sIntent.putExtra("title", title);
		sIntent.putExtra("from", from);
		sIntent.putExtra("type", type);
		sIntent.putExtra("entity", entity);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		FrameLayout content = new FrameLayout(this);
		int contentId = savedInstanceState != null ? savedInstanceState.getInt("contentId", View.generateViewId())
				: View.generateViewId();
		mContentId = contentId;
		content.setId(contentId);
		setContentView(content);
		long type = getIntent().getLongExtra("type", 0);
		Fragment fragment = type == -4 ? new CourseListFragment()
				: type == -9 ? new DualImageFragment() : new AppListFragment();
		BaseEntity entity = getIntent().getParcelableExtra("entity");
		fragment.setArguments(AppListFragment.newArgumengs(getIntent().getLongExtra("from", 0), type, entity));
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(contentId, fragment).commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("contentId", mContentId);
	}
}
