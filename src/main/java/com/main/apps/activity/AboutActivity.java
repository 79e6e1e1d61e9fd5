/*
 * Shows the about screen with the app version and a back button that closes it.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.util.Util;

public class AboutActivity extends BaseActivity implements android.view.View.OnClickListener{

    private TextView tv_version_code;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.about);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_version_code = (TextView) findViewById(R.id.tv_version_code);
        // The version text comes from Util.getAppVersion, the same value App stores in settings at
        // startup.
        tv_version_code.setText("版本号： V"+Util.getAppVersion()+" For Android");
    }
    
    public static void actionAboutActivity(Context context) {
        Intent sIntent = new Intent(context, AboutActivity.class);
        context.startActivity(sIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
   }
}
