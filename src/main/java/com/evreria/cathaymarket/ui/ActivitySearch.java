/*
 * Searches apps from two sources: a locally loaded Apk list that feeds the auto-complete
 * suggestions and the result list mAdapter, and an online keyword query. The search button first
 * works against the suggestion adapter's list and filters locally. Only when that list is empty
 * does it report the keyword to the server and call searchApk, which limits repeated online
 * queries using oldSearchResult and searchNum before sendRequest sends one.
 * mOnlineSearchHttpHandler loads online results into mAdapter and falls back to local filtering if
 * none arrive, while mBackListener lets Back cancel a query in flight.
 */
package com.evreria.cathaymarket.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.actionrecord.UserActionRecord;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.cmd.CmdServiceSmbTask;
import com.evreria.cathaymarket.service.cmd.CmdSmbGetApks;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.service.smb.MyJSONObject;
import com.evreria.cathaymarket.util.NetworkStatus;
import com.evreria.cathaymarket.util.PreferenceSetting;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * 搜索中心
 */
public class ActivitySearch extends Activity {
    private AutoCompleteTextView autoTextView;
    private SearchAdapter<Apk> adapter;
    private ListView mListView;
    private final AdapterSearch mAdapter = new AdapterSearch();
    private static final String TAG = "搜索界面";
    /**
     * Set in onCreate to the most recently created instance so other code can reach
     * notifyDataSetChanged through getInstance; it is null before any onCreate.
     */
    private static ActivitySearch sInstance;

    public static ActivitySearch getInstance() {
        return sInstance;
    }

    /**
     * Handle of the latest online query, kept so mBackListener can cancel it.
     */
    private RequestHandle mOnlineSearchRH;

    // 存储用户在本程序输入的关键字的输入情况,用来判断用户是否反复在本程序内输入同一关键字
    private String oldSearchResult = null;
    // 用来存储系统查询的次数,当达到指定值时候,不再向后台服务器请求数据
    private int searchNum = 0;

    /**
     * Linear exact-match scan using equals; an empty list gives false.
     */
    private boolean isHave(String result, List<String> list) {
        boolean isHave = false;
        for (String item : list) {
            if (item.equals(result)) {
                isHave = true;
                break;
            }
        }
        return isHave;
    }

    /**
     * Reply to the addKeyword report; it is only logged, so its outcome never affects the search.
     */
    private final TextHttpResponseHandler mhttpHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(String responseBody, Throwable error) {

            Log.d("onFailure", "onFailure=" + responseBody);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {

            if (responseBody.equals("true")) {
                Log.d("Search", "responseBody=" + responseBody);
            }
        }
    };
    /**
     * Both paths hide the search progress; if mAdapter is still empty afterwards, the typed text
     * is filtered locally with index 0 so the list is not left blank.
     */
    private final TextHttpResponseHandler mOnlineSearchHttpHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(String responseBody, Throwable error) {
            MktApp.instance().missLoginProgress();
            if (mAdapter.getCount() == 0) {
                mAdapter.filter(autoTextView.getText().toString().trim(), 0);
            }
            MktApp.instance().anyToast(Gravity.TOP, R.string.error_infor);

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            MktApp.instance().missLoginProgress();
            try {
                if (!TextUtils.isEmpty(responseBody)) {
                    // An empty body is not parsed and goes straight to the empty-result check
                    // below.
                    MyJSONObject myJson = new MyJSONObject(responseBody, 0);
                    mAdapter.setLineApkListData(myJson.getLineApks());
                }
                if (mAdapter.getCount() == 0) {
                    MktApp.instance().anyToast(Gravity.TOP, R.string.error_infor_changed_json);
                    mAdapter.filter(autoTextView.getText().toString().trim(), 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MktApp.instance().anyToast(Gravity.TOP, R.string.read_json_fail);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getTheme().applyStyle(R.style.AppTheme, true);
        setContentView(R.layout.activity_search);
        MktApp.instance().addActivity(this);

        UserActionRecord.instance().addUserAction(0, "create", TAG);
        sInstance = this;

        autoTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView_search);
        final Button btnSearch = (Button) findViewById(R.id.btn_search_search);

        mListView = (ListView) findViewById(R.id.listview_search_showall);
        // Prefers the list already loaded locally; otherwise it runs the SMB fetch command and
        // reads that command's list, which can still be null.
        List<Apk> apks = ReadNativeFile.getInstace().getApks();
        if (apks == null) {
            CmdServiceSmbTask servie = new CmdServiceSmbTask();
            CmdSmbGetApks cmd = new CmdSmbGetApks();
            servie.setCmd(cmd);
            MktApp.instance().execute(servie);
            apks = cmd.getList();
        }

        mListView.setAdapter(mAdapter);
        // With no local apps the auto-complete adapter is left unset and a local restart broadcast
        // is sent instead.
        if (apks != null && apks.size() > 0) {
            adapter = new SearchAdapter<Apk>(sInstance, android.R.layout.simple_dropdown_item_1line, apks, -1);
            autoTextView.setAdapter(adapter);
        } else {
            LocalBroadcastManager.getInstance(MktApp.instance()).sendBroadcast(
                    new Intent("com.evreria.cathaymarket.action.safety.restart"));
        }
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String result = autoTextView.getText().toString().trim();
                UserActionRecord.instance().addUserAction(1, "点击搜索按钮",
                        "搜索内容是:" + result);
                List<String> list = adapter.getmList();

                // A non-empty suggestion list always takes priority over online search. When the
                // typed text is not an exact entry, up to the first 10 entries are filtered, each
                // with its position as the index; a list of 3 gives filter calls with 0, 1 and 2.
                if (list.size() > 0 && !isHave(result, list)) {
                    for (int j = 0; j < 10 && j < list.size(); j++) {
                        String str = list.get(j);
                        mAdapter.filter(str, j);
                    }
                } else if (list.size() > 0 && isHave(result, list)) {
                    mAdapter.filter(result, 0);
                } else if (!TextUtils.isEmpty(result) && NetworkStatus.getInstance().isConnected()) {
                    RequestParams rp = new RequestParams();
                    rp.put("method", "addKeyword");
                    rp.put("keywordName", result);

                    MktHttpClient.instance().doGet("addKeyword.do", rp, mhttpHandler, true);
                    searchApk(result);
                } else if (!TextUtils.isEmpty(result) && !NetworkStatus.getInstance().isConnected()) {
                    MktApp.instance().anyToast(Gravity.TOP, R.string.error_infor);
                } else {
                    MktApp.instance().anyToast(Gravity.TOP, R.string.click_look_result);
                }
            }
        });
        // The keyboard's search action triggers the button; performClick returns true when the
        // click listener runs, so the action counts as handled.
        autoTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        ret = btnSearch.performClick();
                        break;

                    default:
                        break;
                }
                return ret;
            }
        });
        autoTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen suggestion's own text, not what was typed, is filtered with index 0.
                TextView mTextView = (TextView) view;
                String str = mTextView.getText().toString().trim();
                UserActionRecord.instance().addUserAction(1, "点击自动输入里的下拉列表",
                        "搜索内容为:" + str);
                mAdapter.filter(str, 0);
            }
        });

    }

    /**
     * 用户按手机上的后退键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        // Back is always consumed: it records the action, calls commitToCloudApache for 0 and 1,
        // passes this activity to MktApp.removeActivity, and resets the query limit so a later
        // search starts fresh.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            MktApp.instance().missLoginProgress();
            bRet = true;
            UserActionRecord.instance().addUserAction(0, "create", TAG);
            UserActionRecord.instance().commitToCloudApache(0);
            UserActionRecord.instance().commitToCloudApache(1);
            MktApp.instance().removeActivity(ActivitySearch.class);

            // 恢复初始设置
            oldSearchResult = null;
            searchNum = 0;

        }

        return bRet ? bRet : super.onKeyDown(keyCode, event);
    }

    /**
     * Synchronized refresh of the result list, reachable from other code through getInstance.
     */
    public synchronized void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 在线查询apk
     */
    private void searchApk(String result) {
        // Needs both a live connection and the user's network preference; otherwise only an error
        // toast is shown.
        if (NetworkStatus.getInstance().isConnected() && PreferenceSetting.instance().getIsConnectNetworkState(this)) {
            // && binds tighter than ||, so this reads: first search, or same keyword with fewer
            // than two sends. Trace: "a" sends (count 1), "b" sends (2), "b" again matches no
            // branch and sends nothing, then "a" resets the count and sends (1).
            if (oldSearchResult == null || TextUtils.equals(oldSearchResult, result) && searchNum < 2) {
                sendRequest(result);
            } else if (!TextUtils.equals(oldSearchResult, result) && searchNum >= 2) {
                searchNum = 0;
                sendRequest(result);
            } else if (!TextUtils.equals(oldSearchResult, result) && searchNum < 2) {
                sendRequest(result);
            }
        } else {
            MktApp.instance().anyToast(Gravity.TOP, R.string.error_infor);
        }

    }

    private void sendRequest(String result) {
        // Stored before sending, so the next searchApk call compares against this keyword even if
        // the request fails; searchNum rises once per request issued.
        oldSearchResult = result;
        MktApp.instance().showLoginProgress(this, R.string.searching, mBackListener);

        RequestParams onLineRp = new RequestParams();
        onLineRp.put("m", "k");
        onLineRp.put("v", result);
        mOnlineSearchRH = MktHttpClient.instance().pureDoGet(onLineRp, mOnlineSearchHttpHandler, true);
        searchNum++;
    }

    private final DialogInterface.OnKeyListener mBackListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back cancels an unfinished query, hides the progress and is consumed; any other key
            // returns false and is left to the dialog.
            boolean ret = true;
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (!mOnlineSearchRH.isFinished()) {
                    mOnlineSearchRH.cancel(true);
                    MktApp.instance().missLoginProgress();
                }
            }
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                ret = true;
            } else {
                ret = false;
            }
            return ret;
        }
    };

}
