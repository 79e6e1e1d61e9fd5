package com.main.apps.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.activity.AppGridActivity;
import com.main.apps.database.DbContent;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.util.SortAppsUtil;
import com.main.apps.util.Util;
import com.main.apps.util.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class HotAppsWidget extends AppWidgetProvider implements ImageLoadingListener{

	public final static String ACTION_REFRESH_HOT_APP_WIDGET = "com.main.apps.widget.refreshHotAppWidget";
	
	public static void refreshHotAppsWidget(){
		Context sContext = App.getInstance().getApplicationContext();
		Intent sIntent = new Intent(ACTION_REFRESH_HOT_APP_WIDGET);
		sContext.sendBroadcast(sIntent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if(intent != null){
			String action = intent.getAction();
			if(ACTION_REFRESH_HOT_APP_WIDGET.equals(action)){
				refreshWidget(null, 0);
				reloadData(false);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		refreshWidget(context, appWidgetManager, appWidgetIds, null, 0);
		reloadData(true);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		StatisticsUtil.addDeleteWidgetLog(75L);
	}
	
	private void reloadData(boolean isFirst){
		new LoadDataTask().execute(isFirst);
	}
	
	private void refreshWidget(Bitmap[] iconBitmaps,int messageCount){
		Context sContext = App.getInstance().getApplicationContext();
		ComponentName sProvider = new ComponentName(sContext, HotAppsWidget.class);
		AppWidgetManager sAppWidgetManager = AppWidgetManager.getInstance(sContext);//定义AppWidgetManager对象(小插件组件管理器)
		int[] appWidgetIds = sAppWidgetManager.getAppWidgetIds(sProvider);
		refreshWidget(sContext, sAppWidgetManager, appWidgetIds, iconBitmaps, messageCount);
	}
	
	private void refreshWidget(Context sContext,AppWidgetManager sAppWidgetManager,int[] appWidgetIds,Bitmap [] iconBitmaps,int messageCount){
		
		for(int i=0;i<appWidgetIds.length;i++){
			Intent sIntent = AppGridActivity.actionAppGridActivityForIntent(sContext, 75, sContext.getString(R.string.title_common));
			
				PendingIntent sPendingIntent = PendingIntent.getActivity(sContext, 75, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				RemoteViews sRemoteViews = new RemoteViews(sContext.getPackageName(), R.layout.layout_widget_common);
				sRemoteViews.setTextViewText(R.id.tv_widget_title, sContext.getString(R.string.title_common));
				sRemoteViews.setOnClickPendingIntent(R.id.layout_view, sPendingIntent);
				
				if(messageCount == 0){
					sRemoteViews.setViewVisibility(R.id.tv_message_count, View.INVISIBLE);
				}else{
					sRemoteViews.setViewVisibility(R.id.tv_message_count, View.VISIBLE);
					sRemoteViews.setTextViewText(R.id.tv_message_count, String.valueOf(messageCount));
				}
				
				if(iconBitmaps != null){
					sRemoteViews.setImageViewBitmap(R.id.iv_icon1, iconBitmaps[0] == null ? 
																BitmapFactory.decodeResource(sContext.getResources(), R.drawable.ic_default_common_1) : iconBitmaps[0]);
					sRemoteViews.setImageViewBitmap(R.id.iv_icon2, iconBitmaps[1] == null ?
																BitmapFactory.decodeResource(sContext.getResources(), R.drawable.ic_default_common_2) : iconBitmaps[1]);
					sRemoteViews.setImageViewBitmap(R.id.iv_icon3, iconBitmaps[2] == null ?
																BitmapFactory.decodeResource(sContext.getResources(), R.drawable.ic_default_common_3) : iconBitmaps[2]);
					sRemoteViews.setImageViewBitmap(R.id.iv_icon4, iconBitmaps[3] == null ?
																BitmapFactory.decodeResource(sContext.getResources(), R.drawable.ic_default_common_4) : iconBitmaps[3]);
				}
				
				sAppWidgetManager.updateAppWidget(appWidgetIds[i], sRemoteViews);
		}
	}
	
	 class LoadDataTask extends AsyncTask<Boolean, String, Object[]>{
		 
		@Override
		protected Object[] doInBackground(Boolean... params) {
			if(params[0]){
				HttpController.getInstance().getFolderAppList(75, true);
			}
			if(!SettingInfo.getInstance().isSortCommonApp){
				new SortAppsUtil().execSort(75);
			}
			
			Context sContext = App.getInstance().getApplicationContext();
			PackageManager sPackageManager = sContext.getPackageManager();

			ArrayList<DbContent.AppInfo> sAppInfos = DbContent.AppInfo.getAppList(75);
			Bitmap [] iconBitmaps = new Bitmap[4];
			for(int i=0;i<iconBitmaps.length;i++){
				try{
					if(sAppInfos != null && sAppInfos.size() > i){
						DbContent.AppInfo appInfo = sAppInfos.get(i);
						if(appInfo.manual == 1){
							ComponentName sComponentName = new ComponentName(appInfo.pkg, appInfo.className);
							ActivityInfo sActivityInfo = sPackageManager.getActivityInfo(sComponentName, 0);
							iconBitmaps[i] = Util.drawableToBitmap(sActivityInfo.loadIcon(sPackageManager));
						}else{
							iconBitmaps[i] = ImageLoader.getInstance().getImage(sContext, appInfo.imageUrl,HotAppsWidget.this,SettingInfo.getInstance().provinceTraffic);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
				
			int messageCount = DbContent.AppInfo.getNewMessageCount(75);
			return new Object[]{iconBitmaps,messageCount};
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);
			Bitmap [] iconBitmaps = (Bitmap[])result[0];
			int messageCount = (Integer)result[1];
			refreshWidget(iconBitmaps, messageCount);
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		
	}

	@Override
	public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
		
	}

	@Override
	public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
		reloadData(false);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}
}
