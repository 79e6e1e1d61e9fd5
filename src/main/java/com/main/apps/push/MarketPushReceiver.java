package com.main.apps.push;

import android.content.Context;
import android.os.Bundle;

import com.huawei.android.pushagent.api.PushEventReceiver;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.notification.NotificationManager;

import org.json.JSONObject;

/**
 * 华为推送的接收者：保存 token；推送消息 {id,type,title,content,data,clear} 在用户接受通知时显示为通知，
 * 点击后由 CommonService "j" 按 type 处理
 */
public class MarketPushReceiver extends PushEventReceiver {

	@Override
	public void onToken(Context context, String token, Bundle bundle) {
		SettingInfo.getInstance().pushToken = token;
		SettingInfo.getInstance().save();
		StatisticsUtil.addPushTokenLog(token);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msgBytes, Bundle bundle) {
		try {
			JSONObject msg = new JSONObject(new String(msgBytes, "UTF-8"));
			long id = msg.getLong("id");
			StatisticsUtil.addPushReceiveLog(id, false);
			if (SettingInfo.getInstance().wwbIsAcceptNotification) {
				NotificationManager.getInstance().showPushMessageNotification(msg.getInt("type"), id,
						msg.getString("title"), msg.optString("content"), null, msg.optBoolean("clear", true),
						msg.optString("data"), false);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
