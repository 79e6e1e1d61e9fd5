/*
 * Queues user action records in memory and uploads them as gzipped JSON. Two static lists hold
 * type 0 (operation) and type 1 (app click) records. addUserAction builds a bean, and a background
 * thread either appends it or, for type 0, uses it to close a matching open record.
 * commitToCloudApache serializes one list and holds back still-open type 0 records; on success the
 * sent list is replaced by those held-back records, on failure they are discarded. The static
 * lists are guarded by locking on the class object, and instance() returns a new object on each
 * call, so the action and fenType fields belong to one caller.
 */
package com.evreria.cathaymarket.actionrecord;

import android.util.Log;

import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.ead.GZipUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserActionRecord {
    private static final String PHONE_MIEI = "mobile_miei";
    private static final String ROUTE_NUMBER = "route_number";
    private static final String LAUNCH_ITME = "begin_time";
    private static final String END_TIME = "end_time";
    private static final String APP_NAME = "app_name";
    private static final String OPERATE_NAME = "operate_name";
    private static final String TABLE_CONTENT = "appClickList";
    private static final String TYPE = "type";
    private static final String USER_ACTION_COMMIT_CONTENT = "AppClickTemp";

    /**
     * Type 0 records, shared by every instance.
     */
    private static final List<UserActionBean> OPEACTIONS = new ArrayList<UserActionBean>();
    /**
     * Type 1 records, shared by every instance.
     */
    private static final List<UserActionBean> APPACTIONS = new ArrayList<UserActionBean>();
    /**
     * Open type 0 records set aside during serialization until the server responds.
     */
    private static final List<UserActionBean> TEMAPACTIONS = new ArrayList<UserActionBean>();

    public static UserActionRecord instance() {
        return new UserActionRecord();
    }

    private UserActionRecord() {}

    /**
     * Set by addUserAction and read by runThread on the started thread; a second call on the same
     * instance replaces it.
     */
    private UserActionBean action = null;

    public void addUserAction(int type, String opeName, String appName) {
        action = new UserActionBean();
        action.setType(type);
        action.setOperateName(opeName);
        action.setAppLaunchTime(System.currentTimeMillis());
        action.setAppName(appName);
        Thread thread = new Thread(runThread);
        thread.start();
    }

    private final TextHttpResponseHandler actionHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(String responseBody, Throwable error) {
            super.onFailure(responseBody, error);
            /* 数据发送失败，从新清空暂存数组，相当于放弃之前存储过的用户操作 */
            synchronized (UserActionRecord.class) {
                // The sent list is left untouched and still holds both the serialized and the open
                // records, so a later commit sends them again.
                TEMAPACTIONS.clear();
            }
        }

        @Override
        public void onSuccess(int statusCode, String responseBody) {
            /* 数据发送成功之后，清空历史记录 */
            clearHistoryAction();
        }

    };

    private final Runnable runThread = new Runnable() {

        @Override
        public void run() {
            synchronized (UserActionRecord.class) {
            // getActionType returns null for any type other than 0 or 1.
            List<UserActionBean> actions = getActionType(action.getType());
            // For type 0, a new action whose operation and app match an existing record with end
            // time 0 and a non-zero launch time closes that record. Example: an open record
            // launched at 1000 and a matching add at 5000 give it end time 5000, and nothing is
            // appended.
            if (action.getType() != 1) {
                for (UserActionBean ac : actions) {
                    // 对操作开始和结束时间进行校验，是否处于同一个操作
                    if (ac.getOperateName().equals(action.getOperateName()) && ac.getAppName().equals(action.getAppName())
                            && ac.getAppEndTime() == 0 && ac.getAppLaunchTime() != 0) {
                        ac.setAppEndTime(action.getAppLaunchTime());
                        return;
                    }
                }
                // No open match was found, so this action starts a new record.
                actions.add(action);
            } else {
                actions.add(action);
            }
            }

        }

    };

    /*
     * 清空备份数据(发送到服务器上之后调用)
     */
    public void clearHistoryAction() {
        synchronized (UserActionRecord.class) {
        // fenType was set by commitToCloudApache on this same instance, so the success callback
        // clears the list that was sent.
        List<UserActionBean> actions = getActionType(fenType);
        if (actions.size() > 0) {
            actions.clear();
        }
        // Held-back open records go back into the list so later adds can close them.
        actions.addAll(TEMAPACTIONS);
        TEMAPACTIONS.clear();
        Log.d("", "");
        }
    }

    private int fenType;

    /*
     * 提交数据到服务器,type 0标识操作记录，1标识应用点击记录
     */
    public void commitToCloudApache(int type) {
        // Stored for clearHistoryAction, which actionHandler's onSuccess calls after the upload.
        fenType = type;
        List<UserActionBean> actions = getActionType(type);
        synchronized (UserActionRecord.class) {
        try {
            // An empty list sends nothing, and no callback fires.
            if (actions.size() > 0) {
                GZipUtil gzip = new GZipUtil();
                String actionContent = dataToJsonStr(actions);
                actionContent = gzip.gZip(actionContent);
                RequestParams rp = new RequestParams();
                rp.put(USER_ACTION_COMMIT_CONTENT, actionContent);
                MktHttpClient.instance().doGet("addAppClickTemp.do", rp, actionHandler, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }

    private String dataToJsonStr(List<UserActionBean> actions) throws JSONException {
        JSONObject oneObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (UserActionBean ac : actions) {
            // Open type 0 records (end time 0) are left out of the JSON and collected in
            // TEMAPACTIONS; type 1 records are always serialized.
            if (ac.getAppEndTime() == 0 && ac.getType() == 0) {
                TEMAPACTIONS.add(ac);
                continue;
            }
            JSONObject listObject = new JSONObject();
            listObject.put(PHONE_MIEI, ac.getPhoneMiei());
            listObject.put(ROUTE_NUMBER, ac.getRouteDeviId());
            listObject.put(OPERATE_NAME, ac.getOperateName());
            listObject.put(APP_NAME, ac.getAppName());
            listObject.put(LAUNCH_ITME, ac.getAppLaunchTime());
            listObject.put(END_TIME, ac.getAppEndTime());
            jsonArray.put(listObject);
        }
        // The type comes from the first element; the caller's size check guarantees there is one.
        oneObject.put(TYPE, actions.get(0).getType());
        oneObject.put(TABLE_CONTENT, jsonArray);
        return oneObject.toString();
    }

    private final List<UserActionBean> getActionType(int type) {
        List<UserActionBean> actions = null;
        switch (type) {
        case 0:
            actions = OPEACTIONS;
            break;
        case 1:
            actions = APPACTIONS;
            break;
        }
        return actions;
    }

    /**
     * Returns the current count under the class lock.
     */
    public int getListSize(int type) {
        List<UserActionBean> actions = getActionType(type);
        synchronized (UserActionRecord.class) {
            return actions.size();
        }
    }
}
