/*
 * Hosts one AppGridFragment as the whole content view and passes it the app type and title as
 * arguments. On each create it also starts CommonService and logs a statistics event for the type.
 * Key presses go to the fragment first.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.main.apps.fragment.AppGridFragment;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.service.CommonService;

public class AppGridActivity extends BaseActivity{

    private int mAppType;
    private String mTitle;
    private AppGridFragment mAppGridFragment;
    
    public static void actionAppGridActivity(Context context, int appType, String title) {
        Intent sIntent = actionAppGridActivityForIntent(context, appType, title);
        context.startActivity(sIntent);
    }
    
    public static Intent actionAppGridActivityForIntent(Context context, int appType, String title) {
        Bundle sBundle = new Bundle();
        sBundle.putInt("appType", appType);
        sBundle.putString("title", title);
        
        Intent sIntent = new Intent(context, AppGridActivity.class);
        // NEW_TASK lets non-activity contexts start this screen. CLEAR_TOP reuses an existing
        // instance and finishes the activities above it.
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.putExtras(sBundle);
        return sIntent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getIntent().getStringExtra("title");
        // If the intent carries no "appType", 72 is used.
        mAppType = getIntent().getIntExtra("appType", 72);
        Bundle sBundle = new Bundle();
        // The fragment reads the type under the key "type", not the "appType" key used in the
        // intent.
        sBundle.putInt("type", mAppType);
        sBundle.putString("title", mTitle);
        
        // After recreation the fragment manager has already restored the fragment, so this lookup
        // stops a second copy from being added.
        mAppGridFragment = (AppGridFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mAppGridFragment == null) {
            mAppGridFragment = new AppGridFragment();
            mAppGridFragment.setArguments(sBundle);
            FragmentTransaction sFragmentTransaction = getSupportFragmentManager().beginTransaction();
            sFragmentTransaction.add(android.R.id.content, mAppGridFragment);
            // This commit does not throw if the activity state was already saved.
            sFragmentTransaction.commitAllowingStateLoss();
        }
        CommonService.actionCommonService(getApplicationContext(), "g");

        StatisticsUtil.addOpenWidgetLog(mAppType);
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the fragment returns true the key is consumed; otherwise normal activity handling
        // runs.
        return mAppGridFragment.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
    }
}
