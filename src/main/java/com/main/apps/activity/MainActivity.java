/*
 * Acts as a launch screen that does its work and then closes. onCreate routes a deep-link URI to a
 * list or app-detail screen and starts the common service. onStart requests a push token and
 * broadcasts a push-channel refresh, then runs an app-update check and starts the download
 * service. It then opens the market screen, with a screen ad on top when the guide was already
 * shown and an ad is stored, and finishes itself.
 */
package com.main.apps.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.huawei.android.pushagent.api.PushManager;
import com.main.apps.database.DbContent;
import com.main.apps.download.DownloadService;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.ScreenAdInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.HttpController;
import com.main.apps.service.CommonService;

public class MainActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        processWebAction();
        
		CommonService.actionCommonService(getApplicationContext(), "g");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Set when the launch came from a notification; it picks the immediate update check
		// instead of the plain one.
		boolean fromNotifi = getIntent().getBooleanExtra("fromNotification", false);
		PushManager.requestToken(getApplicationContext());//请求token
		String action = "com.huawei.android.push.intent.REFRESH_PUSH_CHANNEL";//	启动push
		Intent intent = new Intent(action);
		// The extra flag bit is only set on SDK 12 and later; older devices get the broadcast
		// without it.
		if (Build.VERSION.SDK_INT >= 12)
			intent.setFlags(1<<5);
		sendBroadcast(intent);
		
		if(fromNotifi)
			HttpController.getInstance().checkAppUpdateNow(null);
		else
			HttpController.getInstance().checkAppUpdate();
		
		DownloadService.startDownload(this);
		
		DbContent.ScreenAdInfo dbaAdInfo = DbContent.ScreenAdInfo.getItems();
		// The ad path needs both a shown guide and a stored ad row. Otherwise the market opens
		// with true and the ad info is requested over HTTP.
		if(SettingInfo.getInstance().shownGuide > 0 && dbaAdInfo != null){
			MarketActivity.actionMarketActivity(this, false);
			ScreenAdInfo adInfo = new ScreenAdInfo();
			adInfo = adInfo.convertScreenAd(dbaAdInfo);
			ScreenAdActivity.actionScreenAd(this, adInfo);
		}else{
			MarketActivity.actionMarketActivity(this, true);
			HttpController.getInstance().getScreenAdInfo();			
		}
		
		finish();
	}
	
	/**
	 * Reads query parameter "w". With "m" the normal launch goes on. With "s" a list screen opens
	 * and with "a" an app-detail screen opens, both from the "id" and "t" parameters. Any other
	 * value opens nothing but still finishes. Any exception, such as a missing "w" or a
	 * non-numeric id, also ends in finish().
	 */
	private void processWebAction(){
		Uri uri = getIntent().getData();
		try {
			if(uri != null){
				String openstate = uri.getQueryParameter("w");//M：-启动应用市场首页，S:-启动应用市场的三级列表页|专题,A：-直接启动应用详情页
				if(!openstate.equals("m")){
					String idString = uri.getQueryParameter("id");
					long id = Long.valueOf(idString);
					String title = uri.getQueryParameter("t");
					if(openstate.equals("s")){
						BaseEntity mBaseEntity = new BaseEntity();
						mBaseEntity.sId = id;
						mBaseEntity.title = title;
						CommonListActivity.actionCommonListActivity(MainActivity.this, mBaseEntity.title, 0, -5, mBaseEntity);						
					}else if(openstate.equals("a")){
						AppInfo sAppInfo = new AppInfo();
						sAppInfo.sId = id;
						sAppInfo.title = title;
						AppDetailActivity.actionAppDetailActivity(MainActivity.this, 0, sAppInfo);
					}
					finish();
				}				
			}
		} catch (Exception e) {
			finish();
		}
	}
	
	
}
