/*
 * Base for the app's activities. It opens and closes an analytics session on resume and pause, and
 * receives connectivity callbacks only while resumed. It keeps the current network state and
 * routes toasts and progress dialogs through a UIController tied to this activity. Subclasses
 * customise it by overriding initSkin, onConnectionStateChanged and getAppInformation.
 */
package com.main.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.apple.gl.knifetower.R;
import com.main.apps.UIController;
import com.main.apps.net.ConnectionListener;
import com.main.apps.net.ConnectionMonitor;
import com.main.apps.net.NetworkStatus;
import com.main.apps.util.Util;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends SherlockFragmentActivity implements ConnectionListener {

    protected MyHandler mHandler;
    protected UIController mUiController;

    private boolean isNetworkConnect;
    private boolean resume;
    
    public boolean mLastNetworkConnect;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new MyHandler();
        // Dialogs are built from this activity's context, which a Dialog needs for its window.
        mUiController = new UIController(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this, Util.getUmengKey(), Util.getChannel());
        // Registration is paired with the unregister in onPause, so callbacks arrive only while
        // the activity is in the foreground.
        ConnectionMonitor.registerConnectionMonitor(this);
        // Changes made while paused are not delivered, so the state is read again on every resume.
        isNetworkConnect = NetworkStatus.getInstance().isConnected();
        resume = true;
        // Runs on every resume so subclasses can reapply their skin after returning.
        initSkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        ConnectionMonitor.unregisterConnectionMonitor(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void initSkin() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        // Menu id 3 shares a text. The base getAppInformation returns null, so string
        // concatenation puts "null" into the text unless a subclass overrides it.
        case 3:
            // 分享内容
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_info) + "【"
                    + getAppInformation(0) + "】" + getAppInformation(1));
            startActivity(Intent.createChooser(intent, null));
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void connectionStateChanged(final int state) {
        // Posting to the controller's handler runs the update and the subclass callback on that
        // handler's thread, whatever thread delivers the broadcast. A state of -1 means
        // disconnected. mLastNetworkConnect is updated only after the callback, so inside it a
        // subclass can compare the previous value with isNetWorkConnect.
        mUiController.mHandler.post(new Runnable() {
            @Override
            public void run() {
                isNetworkConnect = (state != -1);
                onConnectionStateChanged(state);
                mLastNetworkConnect = isNetworkConnect;
            }
        });
    }

    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * The base returns null for every index; the share action expects overrides for 0 and 1.
     */
    public String getAppInformation(int i) {
        return null;
    }
    
    protected boolean isNetWorkConnect() {
        return isNetworkConnect;
    }

    protected void onConnectionStateChanged(int state) {
    }
    
    protected boolean isPort() {
        return mUiController.isPort();
    }
    
    protected void showToast(int msg) {
        mUiController.showToast(msg);
    }
    
    protected void showToast(String msg) {
        mUiController.showToast(msg);
    }
    
    protected void showProgressDialog() {
        mUiController.showProgressDialog();
    }
    
    protected void showProgressDialog(int message) {
        mUiController.showProgressDialog(message);
    }
    
    protected void showProgressDialog(String message) {
        mUiController.showProgressDialog(message);
    }
    
    protected void dismissProgressDialog() {
        mUiController.dismissProgressDialog();
    }
}
