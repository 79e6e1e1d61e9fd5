/*
 * Runs the market's main screen inside a sliding-menu activity. Static helpers build launch
 * intents carrying a "tab" extra. onCreate reads that extra into a MarketFragment, wires the side
 * menu (about, feedback, notification toggle, count badges), bumps a persisted launch counter,
 * starts an update check and an ad-info request, and schedules a delayed second-ad check through
 * MHandler. Each onResume runs LoadUpdateCountTask to refresh the menu badges and the fragment's
 * combined count. onKeyDown offers keys to the visible fragments first, then handles the menu key,
 * and exits on a second back press.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.apple.gl.knifetower.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.main.apps.database.DbContent;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.HttpController;
import com.main.apps.fragment.AppRecommendFragment;
import com.main.apps.fragment.GuideFragment;
import com.main.apps.fragment.MarketFragment;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.util.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * Acts as the click listener for the side menu's about, feedback and notification-toggle views,
 * all registered in onCreate.
 */
public class MarketActivity extends SlidingFragmentActivity implements View.OnClickListener{
    static final int SCANEND = 0x00;
    static final int CLEANEND = 0x01;

    private boolean showWelcome = true;

    private SlidingMenu mSlidingMenu;
    public MarketFragment mMarketFragment;
    private ImageView iv_accept_noti;
    private View layoutRecommend,layoutGuide;
    private GuideFragment mGuideFragment;
    private AppRecommendFragment mAppRecommendFragment;
    /**
     * Time in milliseconds of the last back press that showed the exit prompt; it starts at 0, so
     * the first press always prompts.
     */
    private long mBackTime;
    private boolean isAcceptNotification;
    private TextView tvUpdateCount,tvDownloadCount;

    /**
     * Overloads without a tab use tab 0, and those without a flag pass showWelcome true.
     */
    public static void actionMarketActivity(Context context) {
        actionMarketActivity(context, 0, true);
    }

    public static void actionMarketActivity(Context context, boolean showWelcome) {
        actionMarketActivity(context, 0, showWelcome);
    }

    public static void actionMarketActivity(Context context, int tab) {
        context.startActivity(actionMarketActivityForIntent(context, tab, true));
    }

    public static void actionMarketActivity(Context context, int tab, boolean showWelcome) {
        context.startActivity(actionMarketActivityForIntent(context, tab, showWelcome));
    }

    public static Intent actionMarketActivityForIntent(Context context, int tab) {
        return actionMarketActivityForIntent(context, tab, true);
    }

    /**
     * onCreate reads "tab" back with a default of 0, so an intent built elsewhere without the
     * extra opens the first tab.
     */
    private static Intent actionMarketActivityForIntent(Context context, int tab, boolean showWelcome) {
        Intent sIntent = new Intent(context, MarketActivity.class);
        sIntent.putExtra("tab", tab);
        sIntent.putExtra("showWelcome", showWelcome);

        return sIntent;
    }

    /**
     * NEW_TASK lets a non-activity context start this screen; CLEAR_TOP reuses an existing
     * instance in the task and drops activities stacked above it.
     */
    public static void actionMarketFromOutSide(Context context) {
        Intent sIntent = new Intent(context, MarketActivity.class);
        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sIntent.putExtra("tab", 0);
        sIntent.putExtra("showWelcome", false);
        
        context.startActivity(sIntent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // customize the SlidingMenu
        mSlidingMenu = getSlidingMenu();
        // This margin mode is only temporary: enableSlidingMenu in onCreate switches it to
        // full-screen.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        setBehindContentView(R.layout.layout_menu_frame);
        // The content keeps a quarter of the screen width when the menu is open; on a 1080 px wide
        // screen the offset is 270 px and the menu shows 810 px.
        mSlidingMenu.setBehindOffset(getResources().getDisplayMetrics().widthPixels/4);
        View menuView = mSlidingMenu.getMenu();
        menuView.findViewById(R.id.ll_about).setOnClickListener(this);
        menuView.findViewById(R.id.ll_user_feedback).setOnClickListener(this);
        
        // The view must be looked up before initAcceptNotiView, which sets its background.
        iv_accept_noti = (ImageView) menuView.findViewById(R.id.iv_accept_noti);
        initAcceptNotiView();
        iv_accept_noti.setOnClickListener(this);
        
        tvUpdateCount = (TextView) menuView.findViewById(R.id.tv_update_count);
        tvDownloadCount = (TextView) menuView.findViewById(R.id.tv_downloading_count);
        
        setContentView(R.layout.layout_activity_market);
        enableSlidingMenu();
        // The counter grows by one on every onCreate, including recreations such as rotation, and
        // is saved at once.
        int times = SettingInfo.getInstance().actionMarketTimes;
        SettingInfo.getInstance().actionMarketTimes = times + 1;
        SettingInfo.getInstance().save();

        layoutRecommend = findViewById(R.id.layout_app_recommend);
        layoutGuide = findViewById(R.id.layout_guide);
        // The tab goes to the fragment through its arguments, so a fragment recreated by the
        // system still gets it.
        int tab = getIntent().getIntExtra("tab", 0);

        Bundle args = new Bundle();
        args.putInt("tab", tab);
        mMarketFragment = new MarketFragment();
        mMarketFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mMarketFragment).commit();

        Log.e("IMEI is ",Util.getIMEI());
        //友盟更新
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        HttpController.getInstance().getSecondAdInfo();
        // The handler is created on the main thread, so its delayed message is handled on the UI
        // thread and can start an activity.
        new MHandler().loadSecondAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counts are reloaded on every resume, so returning from another screen refreshes the
        // badges.
        new LoadUpdateCountTask().execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showProgressDialog(int message) {
        mUiController.showProgressDialog(message);
    }

    @Override
    protected void dismissProgressDialog(){
        mUiController.dismissProgressDialog();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_user_feedback:
                FeedbackActivity.actionFeedbackActivityForResult(this, 0);
                MobclickAgent.onEvent(this, "user_feed_back_click");
                break;
            case R.id.ll_about:
                AboutActivity.actionAboutActivity(this);
                MobclickAgent.onEvent(this, "about_click");
                break;
            case R.id.iv_accept_noti:
                // The stored flag picks the branch; each branch flips the checkbox image and the
                // saved setting, then shows a toast.
                if (SettingInfo.getInstance().wwbIsAcceptNotification) {
                    iv_accept_noti.setBackgroundResource(R.drawable.btn_checkbox_close);
                    SettingInfo.getInstance().setIsAcceptNotification(false);
                    Toast.makeText(this, "已关闭", Toast.LENGTH_SHORT).show();
                } else {
                    iv_accept_noti.setBackgroundResource(R.drawable.btn_checkbox_open);
                    SettingInfo.getInstance().setIsAcceptNotification(true);
                    Toast.makeText(this, "已打开", Toast.LENGTH_SHORT).show();
                }
                MobclickAgent.onEvent(this, "accept_notification_click");
                break;
            default:
                break;
        }
    }

    /**
     * Sets the checkbox image from the saved setting so the menu shows the current state at
     * startup.
     */
    private void initAcceptNotiView() {
        if (SettingInfo.getInstance().wwbIsAcceptNotification) {
            iv_accept_noti.setBackgroundResource(R.drawable.btn_checkbox_open);
        } else {
            iv_accept_noti.setBackgroundResource(R.drawable.btn_checkbox_close);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK closes the menu and shows the content, whatever the request code; feedback
        // is started with request code 0.
        if (resultCode == RESULT_OK) {
            mSlidingMenu.showContent();
        }
    }
    
    public void enableSlidingMenu() {
        // Full-screen mode lets a swipe from anywhere on the content open the menu;
        // disableSlidingMenu turns swiping off.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    public void disableSlidingMenu() {
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    public void showSlidingMenu() {
        mSlidingMenu.showMenu();
        StatisticsUtil.addSlidingMenuOpenLog();
    }

    public int getCurrPageIndex() {
        // Returns 0 while no market fragment exists.
        return mMarketFragment == null ? 0 : mMarketFragment.getCurrentPosition();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Order matters: the guide, then the recommend view, then the market fragment each get the
        // key first, and a handler that returns true consumes it with result true.
        boolean result = true;
        
        if (layoutGuide.getVisibility() == View.VISIBLE && mGuideFragment.onKeyDown(keyCode, event)) {
            // A menu key consumed by the guide returns false.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                result = false;
            }
        } else if (layoutRecommend.getVisibility() == View.VISIBLE && mAppRecommendFragment.onKeyDown(keyCode, event)) {

        } else if (mMarketFragment.onKeyDown(keyCode, event)){

        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the menu; opening goes through showSlidingMenu so the open is
            // logged.
            if(mSlidingMenu.isMenuShowing()) {
                mSlidingMenu.showContent();
            } else {
                showSlidingMenu();
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With the menu open, back only closes it and never counts toward the exit.
            if (mSlidingMenu.isMenuShowing()) {
                mSlidingMenu.showContent();
            } else {
                long sTime = System.currentTimeMillis();

                // The activity exits on a second press within 3 s: a press at 10,000 ms stores
                // 10,000 and prompts; a press at 12,500 (gap 2,500) finishes; a press at 13,500
                // (gap 3,500) prompts again and resets the stored time.
                if (sTime - mBackTime < 3*1000) {
                    finish();
                } else {
                    mBackTime = sTime;
                    showToast(R.string.prompt_exit_app);
                }
            }
        } else {
            // Any other key goes to the default handling.
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Reads the pending-update and unfinished-download counts off the UI thread; the parameters
     * are not used, and the result array holds {updates, downloads}.
     */
    class LoadUpdateCountTask extends AsyncTask<Integer[],Integer[],Integer[]>{

        @Override
        protected Integer[] doInBackground(Integer[]... params) {
            int count = DbContent.UpdateAppInfo.getUpdateCount();
            int downloadCount = DownloadTask.getUnFinishCount();
            return new Integer[]{count,downloadCount};
        }

        @Override
        protected void onPostExecute(Integer[] result) {
            super.onPostExecute(result);
            int up = result[0];
            int dl = result[1];
            // Each badge is shown only for a count above zero and hidden with GONE otherwise.
            if (up > 0) {
                tvUpdateCount.setVisibility(View.VISIBLE);
                tvUpdateCount.setText(getResources().getString(R.string.show_update_count,String.valueOf(up)));
            } else {
                tvUpdateCount.setVisibility(View.GONE);
            }
            if (dl > 0) {
                tvDownloadCount.setVisibility(View.VISIBLE);
                tvDownloadCount.setText(getResources().getString(R.string.show_unfinish_count,String.valueOf(dl)));;
            } else {
                tvDownloadCount.setVisibility(View.GONE);
            }
            // The fragment receives the sum; two updates and one unfinished download give 3.
            mMarketFragment.refreshUpdateCount(up+dl);
        }

    }

    /**
     * Runs the delayed check for a stored second ad; loadSecondAd must be called to post the
     * message.
     */
    class MHandler extends Handler{
        private static final int MSG_LOAD_SECONDAD = 0x01;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_SECONDAD:
                    DbContent.SecondAdInfo dbaAdInfo = DbContent.SecondAdInfo.getItems();
                    // The stored show count is lowered before the fields are checked, so a shown
                    // ad uses one show: 3 is saved as 2. A record that fails the checks below also
                    // uses one.
                    if (dbaAdInfo != null && dbaAdInfo.adShowTimes > 0) {
                        DbContent.SecondAdInfo.setShowTimes(dbaAdInfo.mId, dbaAdInfo.adShowTimes -1);
                        String dlurl = dbaAdInfo.adUrl;
                        String imageurl = dbaAdInfo.adImageUrl;
                        String title = dbaAdInfo.adTitle;
                        long appid = dbaAdInfo.adAppID;
                        // The ad screen opens only with a non-empty download url, a non-empty
                        // title and a nonzero app id; all four values go to it in a bundle.
                        if (!TextUtils.isEmpty(dlurl) && !TextUtils.isEmpty(dlurl) && !TextUtils.isEmpty(title) && appid != 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dlurl", dlurl);
                            bundle.putString("imageurl", imageurl);
                            bundle.putString("title", title);
                            bundle.putLong("appid", appid);

                            SecondAdActivity.actionSecondAdActivity(MarketActivity.this, bundle);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        public void loadSecondAd() {
            // Posts the ad check 7000 ms after onCreate.
            sendEmptyMessageDelayed(MSG_LOAD_SECONDAD, 7000);
        }
    }

}
