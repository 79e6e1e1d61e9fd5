package com.main.apps.widget;

import android.os.Bundle;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.AppGridActivity;
import com.main.apps.activity.BaseActivity;

public class HotGamesFolderActivity  extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppGridActivity.actionAppGridActivity(this, 97, getResources().getString(R.string.title_gamelist));
		finish();
	}
}
