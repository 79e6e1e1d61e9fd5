/*
 * Base BroadcastReceiver that an app extends to receive push tokens, push messages, notification
 * clicks, push state and plugin report results. getToken and getPushState send request broadcasts.
 * onReceive matches the incoming action, updates token and activation records in preference files,
 * packs the event into a Bundle tagged with a ReceiveType ordinal, and starts an EventThread. That
 * thread unpacks the bundle and calls the matching callback off the main thread. The
 * "active_state" integer in the "push_active" file goes from 0 to 1 in getToken and from 1 to 2
 * when the first token triggers an activation report. A failed plugin response moves it back from
 * 2 to 1.
 */
package com.huawei.deviceCloud.microKernel.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushReceiver extends BroadcastReceiver {
	
    /**
     * getToken sends REGISTER and getPushState sends GET_PUSH_STATE; REGISTRATION, PUSH_STATE,
     * PLUGIN_RESPONSE and ACTION.ACTION_PUSH_MESSAGE are the actions onReceive handles.
     */
    public static final String ACTION_CLIENT_REGISTER = "com.huawei.android.push.intent.REGISTER";
    public static final String ACTION_CLIENT_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_GET_PUSH_STATE = "com.huawei.android.push.intent.GET_PUSH_STATE";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";
    public static final String ACTION_PUSH_PLUGIN_RESPONSE = "com.huawei.android.push.plugin.RESPONSE";
    
    
    /**
     * Intent extra names. onReceive also reads several of them through equal string literals
     * ("msg_data", "click", "push_state", "reportType" and others), so renaming a constant here
     * means changing those literals too.
     */
    public static class KEY_TYPE{
        public static final String PKGNAME = "pkg_name";
        public static final String PLUGINREPORTTYPE  = "reportType";
        public static final String PLUGINREPORTRESULT  = "isReportSuccess";
        public static final String PLUGINREPORTEXTRA  = "reportExtra";
        public static final String PUSHSTATE = "push_state" ;
        public static final String PUSH_BROADCAST_MESSAGE = "msg_data";
        public static final String PUSH_KEY_CLICK = "click";
    }

    /**
     * Keys of the Bundle that onReceive fills and EventThread reads back.
     */
    public static class BOUND_KEY{
    	public static final String pushMsgKey = "pushMsg";
    	public static final String deviceTokenKey = "deviceToken";
    	public static final String receiveTypeKey = "receiveType";
    	public static final String pushStateKey = "pushState";
    }

    public static class ACTION{
	    public static final String ACTION_PUSH_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    }
	
    /**
     * 服务器发送来的参数的key
     *
     */
    public static class SERVER{
        /**
         * Matches the literal "device_token" that onReceive uses to read the token bytes.
         */
        public static final String DEVICETOKEN="device_token";
    }
	
	protected static final String TAG = "PushMicrokernel";
	/**
	 * Both this flag and TOKEN_INFO live in the PUSH_CLIENT_SELF_INFO preference file and decide
	 * whether a repeated token is passed on to the subclass.
	 */
	private static final String HAS_REQUEST_TOKEN = "hasRequestToken";
	private static final String PUSH_CLIENT_SELF_INFO = "push_client_self_info";
	private static final String TOKEN_INFO = "token_info";
	
	/**
	 * Called on an EventThread, not on the main thread, as is every other callback here.
	 */
	public abstract void onPushMsg(Context context, byte[] bMessage, String strToken);
	public abstract void onToken(Context context, String deviceToken);
	
	public boolean canExit(){
		return true;
	}
	
	public void onPushState(Context context, boolean pushState){}
	
	public void onNotifyClickMsg(Context context, String message){};
	
	public void onPluginRsp(Context context, int reportType, boolean isReportSuccess, Bundle reportExtra){};
	
	/**
	 * EventThread calls this overload with the whole event bundle, which also carries the original
	 * intent extras; the default drops them and calls the two-argument form.
	 */
	public void onToken(Context context, String deviceToken,Bundle extras){
		onToken(context, deviceToken);
	}

	/**
	 * Sends an ordered broadcast carrying this package's name. FLAG_INCLUDE_STOPPED_PACKAGES lets
	 * receivers in force-stopped apps receive it.
	 */
	public static void getPushState(Context context) {
		try {
			Log.d(TAG, "enter PushEntity:getPushState()");
			Intent in = new Intent(ACTION_GET_PUSH_STATE);
			in.putExtra(KEY_TYPE.PKGNAME, context.getPackageName());
			in.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendOrderedBroadcast(in, null);
		} catch (Exception e) {
			Log.d(TAG, "getPushState exception :" + e.toString());
		}
	}
	/**
	 * Besides broadcasting the request, it moves active_state from 0 to 1 and sets
	 * hasRequestToken. The next incoming token is then delivered even if it equals the stored one.
	 */
	public static final void getToken(Context context) {
		try {
			Log.d(TAG, "enter PushEntity:getToken()");
			Intent in = new Intent(ACTION_CLIENT_REGISTER);
			in.putExtra(KEY_TYPE.PKGNAME, context.getPackageName());
			in.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(in);
			PushPreferences ppf = new PushPreferences(context,"push_active");
			int offon = ppf.getInt("active_state");
			if(offon == 0)
			{
				ppf.saveInt("active_state", 1);
			}
			PushPreferences p = new PushPreferences(context, PUSH_CLIENT_SELF_INFO);
			p.saveBoolean(HAS_REQUEST_TOKEN, true);
		} catch (Exception e) {
			Log.d(TAG, "getToken exception :" + e.toString());
		}
	}

	/**
	 * The ordinal, not the constant, travels in the bundle, and EventThread maps it back through
	 * values(). ReceiveType_Init has no case there and so does nothing.
	 */
	enum ReceiveType{
		ReceiveType_Init,
		ReceiveType_Token,
		ReceiveType_Msg,
		ReceiveType_PushState,
		ReceiveType_NotifyClick,
		ReceiveType_PluginRsp
	};
	
	/**
     * 处理_Intent事件
     *
     * @param context
     * @param intent
     */
	@Override
    public final void onReceive(final Context context, final Intent intent) {
        try {
            Log.d(TAG,"enter PushMsgReceiver:onReceive()");
            Bundle bundle = new Bundle();
            String action = intent.getAction();
            if (ACTION_CLIENT_REGISTRATION.equals(action) && intent.hasExtra(SERVER.DEVICETOKEN)) {
                // A missing or non-byte-array token extra makes this constructor throw; the outer
                // catch logs it and no event is dispatched.
                String deviceToken = new String(intent.getByteArrayExtra("device_token"),"UTF-8");
                try{
                	// Stored in "pushConfig" before any activation check, so every received token
                	// is recorded there; failures are ignored.
                	PushPreferences pp = new PushPreferences(context,"pushConfig");
                	pp.save("selftoken", deviceToken);
                }catch(Exception e){
                }
                
                PushPreferences ppf = new PushPreferences(context,"push_active");
                int offon = ppf.getInt("active_state");
                Log.i(TAG,"get active state from file:"+offon);

                // State 0 means getToken was never called, so the token is not passed on to the
                // subclass.
                if(0 == offon)
                {
                	Log.i(TAG,"get a deviceToken, but do not requested token, so throw");
                }else
                {
	                Log.d(TAG,"get a deviceToken");
	                PushPreferences p = new PushPreferences(context, PUSH_CLIENT_SELF_INFO);
	                boolean hasRequestToken = p.getBoolean(HAS_REQUEST_TOKEN);
	                String oldToken = p.getString(TOKEN_INFO);
	                Log.d(TAG,"my oldtoken is loaded");
	                // Example: stored token "abc", no pending request, incoming "abc" gives the
	                // warning and no callback. After getToken sets the flag, the same "abc" is
	                // delivered.
	                if(!hasRequestToken && deviceToken.equals(oldToken))
	                {
	                	Log.w(TAG,"get a deviceToken, but do not requested token, and new token is equals old token");
	                }else{
	                	Log.i(TAG,"push client begin to receive the token:");
	            		// Clearing the flag means the next unrequested identical token is
	            		// suppressed again.
	            		p.saveBoolean(HAS_REQUEST_TOKEN, false);
	            		p.saveString(TOKEN_INFO, deviceToken);
	                    //把token发送给eventthread处理
	            		bundle.putString(PushReceiver.BOUND_KEY.deviceTokenKey,deviceToken);
	                    bundle.putByteArray(PushReceiver.BOUND_KEY.pushMsgKey, null);
	                    bundle.putInt(PushReceiver.BOUND_KEY.receiveTypeKey, ReceiveType.ReceiveType_Token.ordinal());
	                    // putAll runs after the tagged keys, so an intent extra named like a
	                    // BOUND_KEY entry would replace it.
	                    if (intent.getExtras() != null){
	                    	bundle.putAll(intent.getExtras());
	                    }
	                    new EventThread(context, bundle).start();
	                }

	                // Sits outside the duplicate check above, so the activation report is sent on
	                // the first token after getToken even when that token's callback was
	                // suppressed. Moving to state 2 first keeps later tokens from reporting again.
	                if(1 == offon)
	                {
	                	PushPreferences ppf1 = new PushPreferences(context,"push_active");
	                	ppf1.saveInt("active_state", 2);
	                	
	    				Log.i(TAG,"begin to report active state!");
	                	sendActiveStateToSrv(context);
	                }
                }
            } else if (ACTION.ACTION_PUSH_MESSAGE.equals(action) && intent.hasExtra(KEY_TYPE.PUSH_BROADCAST_MESSAGE)) {
            	 // Only msg_data was checked. If device_token is missing, the next line throws and
            	 // the outer catch logs it.
            	 byte[] bPushMessage = intent.getByteArrayExtra("msg_data");
                 String deviceToken = new String(intent.getByteArrayExtra("device_token"),"UTF-8");
                 Log.d(TAG,"get a Msg");
                 bundle.putString(BOUND_KEY.deviceTokenKey,deviceToken);
                 bundle.putByteArray(BOUND_KEY.pushMsgKey, bPushMessage);
                 bundle.putInt(BOUND_KEY.receiveTypeKey, ReceiveType.ReceiveType_Msg.ordinal());
            	new EventThread(context, bundle).start();
            }else if(ACTION.ACTION_PUSH_MESSAGE.equals(action)  && intent.hasExtra(KEY_TYPE.PUSH_KEY_CLICK))
            {
            	String jsonStr = intent.getStringExtra("click");
            	bundle.putString(BOUND_KEY.pushMsgKey, jsonStr);
            	bundle.putInt(BOUND_KEY.receiveTypeKey, ReceiveType.ReceiveType_NotifyClick.ordinal());
            	new EventThread(context, bundle).start();
            }else if(ACTION_PUSH_STATE.equals(action)){
            	boolean pushState = intent.getBooleanExtra("push_state", false);
            	bundle.putBoolean(BOUND_KEY.pushStateKey, pushState);
            	bundle.putInt(BOUND_KEY.receiveTypeKey, ReceiveType.ReceiveType_PushState.ordinal());
            	new EventThread(context, bundle).start();
            }else if(ACTION_PUSH_PLUGIN_RESPONSE.equals(action)){
            	Log.i(TAG, "get plugin response!");
            	// -1 when the extra is missing, matching the default EventThread uses.
            	int type = intent.getIntExtra("reportType", -1);
            	boolean isSuccess = intent.getBooleanExtra("isReportSuccess", false);
            	Bundle reportExtra = intent.getBundleExtra("reportExtra");
            	
            	PushPreferences ppf2 = new PushPreferences(context,"push_active");
	            int offon1 = ppf2.getInt("active_state");
            	// Any failed response, of any report type, while in state 2 resets the state to 1,
            	// so the next received token sends the activation report again. Success leaves the
            	// state unchanged.
            	if(!isSuccess)
            	{
	                if(2 == offon1)
	                {
	    				Log.i(TAG,"report active state failed!");
	                	ppf2.saveInt("active_state", 1);
	                }
            	}
            	bundle.putBoolean(KEY_TYPE.PLUGINREPORTRESULT, isSuccess);
            	bundle.putInt(KEY_TYPE.PLUGINREPORTTYPE, type);
            	bundle.putBundle(KEY_TYPE.PLUGINREPORTEXTRA, reportExtra);
            	bundle.putInt(BOUND_KEY.receiveTypeKey, ReceiveType.ReceiveType_PluginRsp.ordinal());
            	new EventThread(context, bundle).start();
            }
        } catch (Exception e) {
        	Log.e(TAG,"call onReceive(intent:"+
                    intent+") cause:" + e.toString(),e);
        } 
    }
    
    /**
     * every received event will start a thread.
     *
     */
    class EventThread extends Thread {

        /**
         * Both fields are set once in the constructor and read only by run.
         */
        Context context;
        Bundle bundle;

        public EventThread(Context context, Bundle bundle) {
            super("EventRunable");
            this.context = context;
            this.bundle = bundle;
        }

        public void run() {

            try{
	            if(null == bundle){
	                return;
	            }
	
	            // A missing key reads as 0, which is ReceiveType_Init and falls to the default
	            // case.
	            final int type = bundle.getInt(BOUND_KEY.receiveTypeKey);
	
	            // Rejects ordinals outside the enum. With six constants, only 0 to 5 pass.
	            if(type < 0 || type >= ReceiveType.values().length){
	                Log.e(TAG,  "invalid receiverType:" + type);
	                return;
	            }
	            
	            final ReceiveType eType = ReceiveType.values()[type];
			
	            switch (eType) {
	            
	                case ReceiveType_Token:
	                    String deviceToken = bundle.getString(BOUND_KEY.deviceTokenKey);
	                    onToken(context, deviceToken, bundle);
	                    break;
	
	                case ReceiveType_Msg:
	                	byte[] bPushMessage = bundle.getByteArray(BOUND_KEY.pushMsgKey);
	                    String strDeviceToken = bundle.getString(BOUND_KEY.deviceTokenKey);
	                    onPushMsg(context, bPushMessage, strDeviceToken);
	                    break;
	                    
	                case ReceiveType_PushState:
	                	boolean pushState = bundle.getBoolean(BOUND_KEY.pushStateKey);
	                	onPushState(context, pushState);
	                	break;
	                	
	                case ReceiveType_NotifyClick:
	                	String pushMsg = bundle.getString(BOUND_KEY.pushMsgKey);
	                	onNotifyClickMsg(context, pushMsg);
	                	break;
	                	
	                case ReceiveType_PluginRsp:
	                	int reportType = bundle.getInt(KEY_TYPE.PLUGINREPORTTYPE, -1);
	                	boolean isReportSuccess = bundle.getBoolean(KEY_TYPE.PLUGINREPORTRESULT, false);
	                	Bundle reportExtra = bundle.getBundle(KEY_TYPE.PLUGINREPORTEXTRA);
	                	onPluginRsp(context, reportType, isReportSuccess, reportExtra);
	                	break;
	                default:
	                    break;
	            }
            }catch(Exception e){
            	Log.e(TAG, "call EventThread(ReceiveType cause:" + e.toString(), e);
            }
        }
    }
    
    /**
     * 向PlusSrv上报应用激活状态
     * @param context Context	上下文环境
     */
    private static void sendActiveStateToSrv(Context context)
    {
		JSONArray jarray = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("tagKey",     "应用激活状态");
			jsonObj.put("tagValue",   "已激活");
			jsonObj.put("opType",    1);
		} catch (JSONException e) {
			Log.e(TAG,e.toString(),e);
		}
		jarray.put(jsonObj);
		Log.d(TAG, "sendActiveStateToSrv, jarray:"+jarray);
    	
		PlusReportHelper.openPlusTask(context, jarray.toString(), 0, 2);
    }
}
