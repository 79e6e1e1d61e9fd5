/*
 * Runs a browser screen that has a sub WebView laid over a ViewPager of tab pages, with toolbar
 * buttons in both a portrait and a landscape layout. Back, forward, refresh and home act on the
 * sub WebView while it is visible; otherwise they act on the WebViewFragment of the current tab.
 * Typed text either opens as a URL or becomes a search query, and openUrl sends it to a download,
 * another app or the WebView. The tab list comes from home page JSON held in SettingInfo, read by
 * an AsyncTask; when none is stored, HttpController is asked for it, and its callback goes through
 * MyHandler to load again. The owning activity must forward its lifecycle calls, and must call
 * onDestory so the HTTP listener is removed.
 */
package com.main.apps.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.apple.gl.knifetower.R;
import com.main.apps.UIController;
import com.main.apps.activity.BaseActivity;
import com.main.apps.browser.BrowserActivity.TabInfo;
import com.main.apps.browser.BrowserActivity.ViewPagerAdapter;
import com.main.apps.browser.BrowserActivity.WebViewFragment;
import com.main.apps.entity.SettingInfo;
import com.main.apps.entity.WebUrlInfo;
import com.main.apps.net.HttpController;
import com.main.apps.util.Util;
import com.main.apps.view.MWebView;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;

public class BrowserController implements View.OnClickListener, View.OnTouchListener {
    /**
     * Base search address; onSearchButtonClick appends the URL-encoded keyword to it.
     */
    private static final String URL_SEARCH = "http://m.baidu.com/s?from=YOUR_BAIDU_FROM_ID&word=";

    protected BaseActivity mBrowser;
    private UIController mUiController;
    protected HttpListenerImpl mHttpListenerImpl;
    protected MyHandler mHandler;
    protected LoadHomePageListTask mLoadHomePageListTask;

    protected ViewGroup mWebCustomView;
    protected MWebView mSubWebView;
    protected ViewPager mViewPager;
    protected ViewPagerAdapter mViewPagerAdapter;

    /**
     * Whether the activity is in the foreground; only onResume and onPause change it.
     */
    protected boolean mResume = true;

    /**
     * Order matters here: the adapter must be set before initActionBar and refreshBtnState, since
     * refreshBtnState reads tabs from it. The home page load and any URL in the launch intent come
     * last, once every view is wired.
     */
    public BrowserController(BaseActivity activity) {
        mBrowser = activity;
        mUiController = new UIController(mBrowser);
        mHttpListenerImpl = new HttpListenerImpl();
        mHandler = new MyHandler();
        HttpController.getInstance().addListener(mHttpListenerImpl);

        // 初始化各个控件
        getView(R.id.btn_forward).setOnClickListener(this);
        getView(R.id.btn_search).setOnClickListener(this);
        getView(R.id.btn_back).setOnClickListener(this);
        getView(R.id.btn_home).setOnClickListener(this);
        getView(R.id.btn_refresh).setOnClickListener(this);
        getView(R.id.edit_search_key).setOnClickListener(this);
        // Key events from the portrait search field go to the activity, which must implement
        // View.OnKeyListener or this cast throws.
        getView(R.id.edit_search_key).setOnKeyListener((View.OnKeyListener) mBrowser);
        getView(R.id.btn_forward_land).setOnClickListener(this);
        getView(R.id.btn_search_land).setOnClickListener(this);
        getView(R.id.btn_back_land).setOnClickListener(this);
        getView(R.id.btn_home_land).setOnClickListener(this);
        getView(R.id.btn_refresh_land).setOnClickListener(this);
        getView(R.id.edit_search_key_land).setOnClickListener(this);
        mWebCustomView = (ViewGroup) getView(R.id.layout_video);
        mSubWebView = (MWebView) getView(R.id.subwebview);
        mSubWebView.setWebViewClient(new CustomWebViewClient(mBrowser));
        mSubWebView.setWebChromeClient(new CustomWebChromeClient(mSubWebView, mWebCustomView));
        mSubWebView.setOnTouchListener(this);
        final JSInterface jsInterface = new JSInterface();
        // The JavaScript bridge is registered only on API 17 and later, so older devices get no
        // "android" object in page scripts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mSubWebView.addJavascriptInterface(jsInterface, "android");
        }
        mViewPager = (ViewPager) getView(R.id.viewpager);
        mViewPagerAdapter = new ViewPagerAdapter(mBrowser, mViewPager);
        mViewPager.setAdapter(mViewPagerAdapter);

        initActionBar();
        refreshBtnState();

        loadHomePage(true);

        handleIntent(mBrowser.getIntent());
    }

    public void onResume() {
        mResume = true;
    }

    public void onPause() {
        mResume = false;
    }

    /**
     * Removes the listener added in the constructor, so HttpController stops calling back into
     * this controller after the screen is gone.
     */
    public void onDestory() {
        HttpController.getInstance().removeListener(mHttpListenerImpl);
    }

    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Reapplies the portrait or landscape toolbar layout after rotation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        initActionBar();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.btn_back_land:
                goBack();
                break;
            case R.id.btn_forward:
            case R.id.btn_forward_land:
                goForward();
                break;
            case R.id.btn_refresh:
            case R.id.btn_refresh_land:
                refreshWebView();
                break;
            case R.id.btn_home:
            case R.id.btn_home_land:
                goHome();
                break;
            case R.id.btn_search:
            case R.id.btn_search_land:
            // A click on the landscape search field starts a search at once; the portrait field is
            // handled by its Enter and search keys in onKey instead.
            case R.id.edit_search_key_land:
                onSearchButtonClick();
                break;
        }
    }

    /**
     * Back first walks the sub WebView and tab history through goBack; only when goBack reports
     * nothing to undo does the activity finish. The back key is always consumed.
     */
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean handled = false;
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                if (!goBack()) {
                    mBrowser.finish();
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Enter or the search key in the portrait search field runs the search and is consumed; every
     * other key returns false so default handling goes on.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (v.getId()) {
            case R.id.edit_search_key:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_ENTER:
                        handled = true;
                        onSearchButtonClick();
                        break;
                }
                break;
        }
        return handled;
    }

    /**
     * Only in landscape: a vertical drag of more than 50 px shows or hides the title and tab bars.
     * The first MOVE arms the gesture at its y; a later MOVE compares against it. For example,
     * start 200 and move to 260 gives a delta of 60, so the bars show, and the next MOVE arms
     * again. Returning false lets the WebView still scroll.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (!isPort()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mTouched = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mTouched) {
                        float deltaY = (event.getY() - mStartTouch);
                        if (deltaY > 50) {
                            mTouched = false;
                            mStartTouch = event.getY();
                            getView(R.id.layout_title_land).setVisibility(View.VISIBLE);
                            getView(R.id.layout_tab_container).setVisibility(View.VISIBLE);
                        } else if (deltaY < -50) {
                            mTouched = false;
                            mStartTouch = event.getY();
                            getView(R.id.layout_title_land).setVisibility(View.GONE);
                            getView(R.id.layout_tab_container).setVisibility(View.GONE);
                        }
                    } else {
                        mTouched = true;
                        mStartTouch = event.getY();
                    }
                    break;
                default:
            }
        }

        return false;
    }

    /**
     * Every view is looked up in the activity layout each time, so ids absent from the current
     * layout give null.
     */
    private View getView(int id) {
        return mBrowser.findViewById(id);
    }

    protected boolean isPort() {
        return mUiController.isPort();
    }

    /**
     * Portrait shows the full title and the button row; landscape shows the compact title bar and
     * hides the button row. In landscape the tab container is left as it is, so a swipe in onTouch
     * can keep it hidden.
     */
    private void initActionBar() {
        if (isPort()) {
            getView(R.id.layout_title_land).setVisibility(View.GONE);
            getView(R.id.ll_btn).setVisibility(View.VISIBLE);
            getView(R.id.layout_title).setVisibility(View.VISIBLE);
            getView(R.id.layout_tab_container).setVisibility(View.VISIBLE);
        } else {
            getView(R.id.layout_title_land).setVisibility(View.VISIBLE);
            getView(R.id.ll_btn).setVisibility(View.GONE);
            getView(R.id.layout_title).setVisibility(View.GONE);
        }

        // Null during the first call from the constructor.
        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.computeOffset();
        }
    }

    /**
     * An intent with no data throws inside the try, and the exception is ignored, so such an
     * intent opens nothing.
     */
    private void handleIntent(Intent intent) {
        try {
            String url = intent.getData().toString();

            if (!TextUtils.isEmpty(url)) {
                openUrl(mSubWebView, url);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reads from whichever search field the current orientation shows. Text that Util.isUrl
     * accepts is opened directly; other text is sent to the search address, so "cat food" is
     * loaded as the search address followed by "cat%20food".
     */
    private void onSearchButtonClick() {
        EditText tvKeyword;
        if (isPort()) {
            tvKeyword = (EditText) getView(R.id.edit_search_key);
        } else {
            tvKeyword = (EditText) getView(R.id.edit_search_key_land);
        }
        String strKeyword = tvKeyword.getText().toString().trim();
        if (!TextUtils.isEmpty(strKeyword)) {
            if (Util.isUrl(strKeyword)) {
                openUrl(mSubWebView, strKeyword);
            } else {
                String strUrl = URL_SEARCH + Uri.encode(strKeyword);
                openUrl(mSubWebView, strUrl);
            }
        }

        // The soft keyboard is hidden even when the keyword was empty.
        InputMethodManager sInputMethodManager = (InputMethodManager) mBrowser.getSystemService(Context.INPUT_METHOD_SERVICE);
        sInputMethodManager.hideSoftInputFromWindow(mBrowser.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Order of undo: history of the sub WebView, then hiding the sub WebView to show the tabs
     * again, then the current tab's fragment. Returns false only when no tab or fragment can
     * handle it, which lets onKeyDown finish the activity.
     */
    private boolean goBack() {
        boolean handled = true;
        if (mSubWebView.canGoBack()) {
            mSubWebView.goBack();
        } else {
            if (mSubWebView.getVisibility() == View.VISIBLE) {
                mSubWebView.setVisibility(View.INVISIBLE);
                refreshBtnState();
            } else {
                TabInfo sTabInfo = mViewPagerAdapter.getTabItem(mViewPager.getCurrentItem());
                if (sTabInfo == null) {
                    handled = false;
                } else {
                    WebViewFragment sFragment = (WebViewFragment) sTabInfo.mFragment;
                    if (sFragment != null) {
                        handled = sFragment.onBackButtonClick();
                    } else {
                        handled = false;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * The current tab's fragment gets the first chance; only when it declines is the sub WebView
     * moved forward, and it is made visible first so the restored page can be seen. With no tab at
     * the current index nothing happens and false is returned.
     */
    private boolean goForward() {
        boolean handled = false;
        TabInfo sTabInfo = mViewPagerAdapter.getTabItem(mViewPager.getCurrentItem());
        if (sTabInfo != null) {
            WebViewFragment sFragment = (WebViewFragment) sTabInfo.mFragment;
            if (sFragment != null && sFragment.onForwardButtonClick()) {
                handled = true;
            } else {
                if (mSubWebView.canGoForward()) {
                    if (mSubWebView.getVisibility() != View.VISIBLE) {
                        mSubWebView.setVisibility(View.VISIBLE);
                    }
                    mSubWebView.goForward();
                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Reloads whichever page is on screen: the sub WebView when visible, otherwise the current
     * tab's fragment.
     */
    private void refreshWebView() {
        if (mSubWebView.getVisibility() == View.VISIBLE) {
            mSubWebView.reload();
        } else {
            TabInfo sTabInfo = mViewPagerAdapter.getTabItem(mViewPager.getCurrentItem());
            if (sTabInfo != null) {
                WebViewFragment sFragment = (WebViewFragment) sTabInfo.mFragment;
                if (sFragment != null) {
                    sFragment.refreshWebView();
                }
            }
        }
    }

    /**
     * Clearing history before hiding the sub WebView means a later back press cannot bring back
     * its pages; the current tab is then sent to its own home.
     */
    private void goHome() {
        if (mSubWebView.getVisibility() == View.VISIBLE) {
            mSubWebView.clearHistory();
            mSubWebView.setVisibility(View.INVISIBLE);
        }

        TabInfo sTabInfo = mViewPagerAdapter.getTabItem(mViewPager.getCurrentItem());
        if (sTabInfo != null) {
            WebViewFragment sFragment = (WebViewFragment) sTabInfo.mFragment;
            if (sFragment != null) {
                sFragment.goHome();
            }
        }
    }

    protected boolean openUrl(final WebView webView, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            // 如果以apk结尾，则认为是下载链接
            if (url.endsWith("apk")) {
                Util.downloadApk(mBrowser.getApplicationContext(), url);
                return true;
            } else {
                // 如果存在协议，那么就不是以http开头的，说明是自定义协议
                if (url.contains("://")) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        return Util.openUrl(mBrowser, url);
                    }
                } else {
                    // 那么不存在协议，默认为http协议
                    url = "http://" + url;
                }
                // 打开网页
                if (webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }
                webView.loadUrl(url);
                return true;
            }
        }
    }

    /**
     * 尝试启动该页面对应的应用<br>
     * 如果找到了对应的应用，则返回true，否则返回false
     */
    public boolean startActivityForUrl(BaseActivity activity, String url) {
        boolean handled = false;
        // 如果不是以http开头的连接，那么就应该认为是自定义协议
        if (!url.startsWith("http://")) {
            Intent sIntent;
            try {
                // URI_INTENT_SCHEME also accepts "intent:" URIs, which describe a whole Intent; a
                // parse failure gives false.
                sIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            // Checking resolveActivity first avoids starting an intent nothing can handle; the
            // catch covers an activity that goes away in between.
            if (activity.getPackageManager().resolveActivity(sIntent, 0) != null) {
                try {
                    activity.startActivity(sIntent);
                    handled = true;
                } catch (ActivityNotFoundException e) {

                }
            }
        }
        return handled;
    }

    /**
     * With the sub WebView visible, back is always enabled, because goBack can at least hide it.
     * Otherwise both buttons follow the current tab's fragment; when the tab exists but its
     * fragment is null, the buttons keep their previous state.
     */
    protected void refreshBtnState() {
        if (mSubWebView.getVisibility() == View.VISIBLE) {
            getView(R.id.btn_back).setEnabled(true);
            getView(R.id.btn_back_land).setEnabled(true);
            if (mSubWebView.canGoForward()) {
                getView(R.id.btn_forward).setEnabled(true);
                getView(R.id.btn_forward_land).setEnabled(true);
            } else {
                getView(R.id.btn_forward).setEnabled(false);
                getView(R.id.btn_forward_land).setEnabled(false);
            }
        } else {
            TabInfo sTabInfo = mViewPagerAdapter.getTabItem(mViewPager.getCurrentItem());
            if (sTabInfo == null) {
                getView(R.id.btn_back).setEnabled(false);
                getView(R.id.btn_forward).setEnabled(false);
                getView(R.id.btn_back_land).setEnabled(false);
                getView(R.id.btn_forward_land).setEnabled(false);
            } else {
                WebViewFragment sFragment = (WebViewFragment) sTabInfo.mFragment;
                if (sFragment != null) {
                    if (sFragment.canGoBack()) {
                        getView(R.id.btn_back).setEnabled(true);
                        getView(R.id.btn_back_land).setEnabled(true);
                    } else {
                        getView(R.id.btn_back).setEnabled(false);
                        getView(R.id.btn_back_land).setEnabled(false);
                    }

                    if (sFragment.canGoForward()) {
                        getView(R.id.btn_forward).setEnabled(true);
                        getView(R.id.btn_forward_land).setEnabled(true);
                    } else {
                        getView(R.id.btn_forward).setEnabled(false);
                        getView(R.id.btn_forward_land).setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Adds one RadioButton per tab, of equal weight and labelled with the tab title. The tag holds
     * the tab index, and a click selects that page in the ViewPager. Views already in the tab
     * layout are not removed.
     */
    private void refreshTab() {
        ArrayList<TabInfo> sTabInfos = mViewPagerAdapter.getAllItems();
        LinearLayout sLayoutTab = (LinearLayout) getView(R.id.layout_tab);
        for (int i = 0; i < sTabInfos.size(); i++) {
            int height = mBrowser.getResources().getDimensionPixelSize(R.dimen.btn_height);
            LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
            sLayoutParams.weight = 1;
            RadioButton sButton = new RadioButton(mBrowser, null, R.style.MTabItem);
            sButton.setLayoutParams(sLayoutParams);
            sButton.setTextColor(mBrowser.getResources().getColorStateList(R.color.color_web_tab_text));
            sButton.setText(sTabInfos.get(i).mWebUrlInfo.title);
            sButton.setGravity(Gravity.CENTER);
            sButton.setTag(i);
            sLayoutTab.addView(sButton);
            sButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem((Integer) v.getTag());
                }
            });
        }
    }

    /**
     * Cancels a load still running so only the newest result reaches the adapter. The flag decides
     * whether an empty local result should trigger a network request.
     */
    private void loadHomePage(boolean getCacheFirst) {
        if (mLoadHomePageListTask != null && mLoadHomePageListTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadHomePageListTask.cancel(true);
            mLoadHomePageListTask = null;
        }
        mLoadHomePageListTask = new LoadHomePageListTask();
        mLoadHomePageListTask.execute(getCacheFirst);
    }

    /**
     * Y position where the current swipe started; it means something only while mTouched is true.
     */
    private float mStartTouch;

    /**
     * True once a MOVE event has recorded mStartTouch and the next MOVE should be measured against
     * it.
     */
    private boolean mTouched;

    /**
     * On a nonzero status with a non-empty list, it asks MyHandler to load again without asking
     * the network. The list itself is not used here: the task reads the home page JSON from
     * SettingInfo again. Passing false stops a second empty result from sending another request.
     */
    class HttpListenerImpl extends HttpController.HttpListener {
        @Override
        public void getHomePageInfoCallBack(ArrayList<WebUrlInfo> listUrl, int status_code) {
            if (status_code != 0) {
                if (listUrl != null && listUrl.size() != 0) {
                    mHandler.getHomePageInfoCallBack(false);
                }
            }
        }
    }

    class LoadHomePageListTask extends AsyncTask<Boolean, String, ArrayList<WebUrlInfo>> {
        /**
         * Index of the tab shown after loading; it stays 1 unless an entry is marked default. If
         * several are marked, the last one wins.
         */
        private int homeIndex = 1;

        private boolean refresh;

        @Override
        protected ArrayList<WebUrlInfo> doInBackground(Boolean... params) {
            ArrayList<WebUrlInfo> sListWebUrlInfo = null;
            try {
                // Kept for onPostExecute, which runs later on the UI thread.
                refresh = params[0];
                String strHomePage = SettingInfo.getInstance().getHomePage();
                if (!TextUtils.isEmpty(strHomePage)) {
                    sListWebUrlInfo = new ArrayList<WebUrlInfo>();
                    JSONArray sJsonArray = new JSONArray(strHomePage);
                    int length = sJsonArray.length();
                    for (int i = 0; i < length; i++) {
                        WebUrlInfo sWebUrlInfo = new WebUrlInfo();
                        sWebUrlInfo.parse(sJsonArray.getString(i));
                        sListWebUrlInfo.add(sWebUrlInfo);
                        if (sWebUrlInfo.isDefault) {
                            homeIndex = i;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                sListWebUrlInfo = null;
            }

            return sListWebUrlInfo;
        }

        @Override
        protected void onPostExecute(ArrayList<WebUrlInfo> result) {
            super.onPostExecute(result);
            if (result == null) {
                if (refresh) {
                    HttpController.getInstance().getHomePageInfo(mHttpListenerImpl);
                }
            } else {
                mViewPagerAdapter.addItems(result);
                refreshTab();
                if (result.size() > homeIndex) {
                    mViewPager.setCurrentItem(homeIndex);
                }
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that built this controller. That lets the HTTP callback start the AsyncTask from that
     * thread.
     */
    class MyHandler extends Handler {
        private static final int MSG_LOAD_HOME_PAGE = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_HOME_PAGE:
                    boolean getCacheFirst = msg.getData().getBoolean("refresh");
                    loadHomePage(getCacheFirst);
                    break;
            }
            super.handleMessage(msg);
        }

        public void getHomePageInfoCallBack(boolean getCacheFirst) {
            // Dropping pending reload messages first merges several quick callbacks into one
            // reload.
            removeMessages(MSG_LOAD_HOME_PAGE);
            Message sMessage = obtainMessage(MSG_LOAD_HOME_PAGE);
            sMessage.getData().putBoolean("refresh", getCacheFirst);
            sendMessage(sMessage);
        }
    }
}
