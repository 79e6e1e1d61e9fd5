/*
 * App widget for the folder with mark 72 that shows its first four app icons and a new-message
 * badge, and opens AppGridActivity for that folder when tapped. A system update or the refresh
 * broadcast first redraws with no icons and no badge. LoadDataTask then gathers icons and the
 * count off the main thread and redraws every instance. Icons come from installed packages or from
 * ImageLoader, whose completion callback runs the load again. Only system updates request the
 * folder list over the network; broadcasts and image callbacks read the local database.
 */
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
import com.main.apps.database.DbContent.AppInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.util.SortAppsUtil;
import com.main.apps.util.Util;
import com.main.apps.util.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class FunAppListWidget extends AppWidgetProvider implements ImageLoadingListener {

	public static final String ACTION_REFRESH_FUN_APP_WIDGET = "com.main.apps.widget.refreshFunAppWidget";

	/**
	 * Sends the custom action from the application context so this provider's onReceive can redraw
	 * every instance.
	 */
	public static void refreshFunAppWidget(){
		Context sContext = App.getInstance().getApplicationContext();
		Intent sIntent = new Intent(ACTION_REFRESH_FUN_APP_WIDGET);
		sContext.sendBroadcast(sIntent);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches the standard widget actions such as update and disable; only
		// the custom action is handled here.
		super.onReceive(context, intent);
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_REFRESH_FUN_APP_WIDGET.equals(action)) {
				// Null bitmaps and a zero count hide the badge and set no icons, so the layout's
				// own images show until the load finishes.
				refreshWidget(null, 0);
				reloadData(false);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		refreshWidget(context, appWidgetManager, appWidgetIds, null, 0);
		reloadData(true);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// onDisabled runs when the last instance is removed; the log uses the folder mark 72.
		StatisticsUtil.addDeleteWidgetLog(72L);
	}

	private void reloadData(boolean netReload) {
		new LoadDataTask().execute(netReload);
	}

	// 影视文件夹（标记 72）的数据加载
	class LoadDataTask extends AsyncTask<Boolean, String, Object[]> {

		@Override
		protected Object[] doInBackground(Boolean... params) {
			// True only when called from onUpdate, which asks HttpController for this folder's
			// list before the database is read.
			if (params[0]) {// 网络请求数据
				HttpController.getInstance().getFolderAppList(
						72, true);
			}
			if (!SettingInfo.getInstance().isSortMovieApp) {
				new SortAppsUtil().execSort(72);
			}
			Context context = App.getInstance().getApplicationContext();
			PackageManager packageManager = context.getPackageManager();
			ArrayList<AppInfo> appInfos = DbContent.AppInfo
					.getAppList(72);
			// Always four slots; with fewer apps, or a failed load, a slot stays null and
			// refreshWidget gives it a default image.
			Bitmap[] bitmaps = new Bitmap[4];
			for (int i = 0; i < bitmaps.length; i++) {
				try {
					// Each slot is tried on its own, so an exception such as a missing package
					// from getActivityInfo leaves only that slot null.
					if (appInfos != null && appInfos.size() > i) {
						AppInfo appInfo = appInfos.get(i);
						if (appInfo.manual == 1) {
							// With manual equal to 1 the icon comes from the device: the package
							// "itaobao" uses a bundled drawable, others load their activity icon
							// through PackageManager.
							if (appInfo.pkg.equals("itaobao")) {
								bitmaps[i] = BitmapFactory.decodeResource(
										context.getResources(),
										R.drawable.iv_aitaobao);
							} else {
								ComponentName componetName = new ComponentName(
										appInfo.pkg, appInfo.className);
								ActivityInfo activityInfo = packageManager
										.getActivityInfo(componetName, 0);
								bitmaps[i] = Util.drawableToBitmap(activityInfo
										.loadIcon(packageManager));
							}

						} else {
							// This provider is passed as the listener, so when ImageLoader
							// completes an image, onLoadingComplete runs the load again.
							bitmaps[i] = ImageLoader.getInstance().getImage(
									context, appInfo.imageUrl,
									FunAppListWidget.this,
									SettingInfo.getInstance().provinceTraffic);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			int count = DbContent.AppInfo.getNewMessageCount(72);
			// The count is boxed to Integer here and unboxed in onPostExecute.
			return new Object[] { bitmaps, count };
		}

		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);
			Bitmap[] bitmaps = (Bitmap[]) result[0];
			int newMessageCount = (Integer) result[1];
			refreshWidget(bitmaps, newMessageCount);
		}
	}

	/**
	 * Redraws every placed instance, found by this provider's component name, because broadcasts
	 * and task results carry no widget ids.
	 */
	private void refreshWidget(Bitmap[] bitmaps, int newMessageCount) {
		Context context = App.getInstance().getApplicationContext();
		ComponentName cn = new ComponentName(context, FunAppListWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appIds = appWidgetManager.getAppWidgetIds(cn);
		refreshWidget(context ,appWidgetManager, appIds, bitmaps, newMessageCount);
	}

	private void refreshWidget(Context context, AppWidgetManager appWidgetManager, int[] appIds,
			Bitmap[] bitmaps, int newMessageCount) {
		for (int i = 0; i < appIds.length; i++) {
			Intent intent = AppGridActivity
					.actionAppGridActivityForIntent(context,
							72,
							context.getString(R.string.title_movie));
			// A fixed request code of 72 with FLAG_UPDATE_CURRENT makes each pass reuse one
			// PendingIntent and replace its extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 72, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.layout_widget_movie);
			views.setTextViewText(R.id.tv_widget_title,
					context.getString(R.string.title_movie));
			views.setOnClickPendingIntent(R.id.layout_view, pendingIntent);
			// INVISIBLE keeps the badge's space in the layout; a count of 3 shows the text "3".
			if (newMessageCount == 0) {
				views.setViewVisibility(R.id.tv_message_count, View.INVISIBLE);
			} else {
				views.setViewVisibility(R.id.tv_message_count, View.VISIBLE);
				views.setTextViewText(R.id.tv_message_count,
						String.valueOf(newMessageCount));
			}
			// Without bitmaps the icon views keep the layout's images; a null slot gets the
			// matching default drawable, slot 0 getting ic_default_movie_1 and so on.
			if (bitmaps != null) {
				views.setImageViewBitmap(
						R.id.iv_icon1,
						bitmaps[0] == null ? BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.ic_default_movie_1) : bitmaps[0]);
				views.setImageViewBitmap(
						R.id.iv_icon2,
						bitmaps[1] == null ? BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.ic_default_movie_2) : bitmaps[1]);
				views.setImageViewBitmap(
						R.id.iv_icon3,
						bitmaps[2] == null ? BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.ic_default_movie_3) : bitmaps[2]);
				views.setImageViewBitmap(
						R.id.iv_icon4,
						bitmaps[3] == null ? BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.ic_default_movie_4) : bitmaps[3]);
			}
			// Each update replaces the whole view set of that instance.
			appWidgetManager.updateAppWidget(appIds[i], views);
		}
	}

	@Override
	public void onLoadingStarted(String path, View view) {

	}

	@Override
	public void onLoadingFailed(String path, View view, FailReason reason) {

	}

	@Override
	public void onLoadingComplete(String path, View view, Bitmap bitmap) {
		// Reruns the load without a network request so every icon is read again.
		reloadData(false);
	}

	@Override
	public void onLoadingCancelled(String path, View view) {

	}

}
