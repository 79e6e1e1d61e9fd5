/*
 * Builds and posts the app's status-bar notifications for pending app updates, self-update,
 * finished updates and push messages. Callers use the lazily created singleton, whose public
 * methods forward to an inner Handler bound to the main looper. The Handler packs the arguments
 * into a Message, and the Notification is built when that message is handled on the main thread.
 * For pending updates, the cached list is read and icons are loaded in an AsyncTask background
 * step; the notification is then assembled in onPostExecute and the cache is emptied. Fixed ids
 * are used for update and self-update, while finished-update and push ids are derived from each
 * item's id.
 */
package com.main.apps.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.activity.MainActivity;
import com.main.apps.activity.ManagerActivity;
import com.main.apps.database.DbContent.UpdateAppInfo;
import com.main.apps.database.DbContent.UpdateAppInfoCache;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.NetworkStatus;
import com.main.apps.service.CommonService;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationManager {

	/**
	 * Each of these constants serves as the notify id and also as the PendingIntent request code
	 * for its kind, so a newer notification of that kind replaces the older one.
	 */
	private static final int NOTIFICATION_APP_UPDATE = 1;
	private static final int NOTIFICATION_SELFT_UPDATE = 3;
	private static final int NOTIFICATION_UPDATE_COMPLETE = 4;

	private Context mContext;
	private MyHandler mHandler;
	private android.app.NotificationManager mNotificationManager;
	/**
	 * Only assigned in the update task's onPostExecute; each run builds a fresh instance and
	 * overwrites the previous one.
	 */
	private RemoteViews remoteViews;

	private static NotificationManager mInstance = null;

	/**
	 * Created on the first call, so App.getInstance() must already return a live application
	 * before then.
	 */
	public static NotificationManager getInstance() {
		if (mInstance == null) {
			mInstance = new NotificationManager();
		}
		return mInstance;
	}

	private NotificationManager() {
		// Holds the application context rather than a caller's context, so the singleton outlives
		// any activity without keeping it.
		mContext = App.getInstance().getApplicationContext();
		mHandler = new MyHandler(mContext);
		mNotificationManager = (android.app.NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Removes only the aggregated pending-update notification (id 1); self-update, finished-update
	 * and push notifications stay.
	 */
	public void cancelAppUpdateNotification() {
		mNotificationManager.cancel(NOTIFICATION_APP_UPDATE);
	}

	/**
	 * 显示应用更新通知
	 * */
	public void showAppUpdateNotification() {
		mHandler.showAppUpdateNotification();
	}

	/**
	 * 显示自助更新通知
	 * 
	 * @param clear
	 *            是否是用户手动清除通知栏
	 * */
	public void showSelfUpdateNotification(boolean clear) {
		mHandler.showSelfUpdateNotification(clear);
	}

	/**
	 * 显示更新完成通知
	 */
	public void showUpdateCompleteNotification(UpdateAppInfo appinfo) {
		mHandler.showUpdateCompleteNotification(appinfo);
	}

	/**
	 * 显示推送通知
	 * 
	 * @param icon
	 *            应用图片，为空时使用默认图标
	 * */
	public void showPushMessageNotification(int type, long id, String title,
			String content, Bitmap icon, boolean clear, String data,
			boolean offlineMsg) {
		mHandler
				.showPushMessageNotification(type, id, title, content, icon,
						clear, data, offlineMsg);
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		/**
		 * Message codes are local to this Handler and are kept separate from the notification ids
		 * above.
		 */
		private static final int MSG_SHOW_UPDATE_NOTIFICATION = 1;
		private static final int MSG_SHOW_PUSH_NOTIFICATION = 2;
		private static final int MSG_SHOW_SELF_UPDATE_NOTIFICATION = 3;
		private static final int MSG_SHOW_UPDATE_COMPLETE_NOTIFICATION = 4;

		public MyHandler(Context appContext) {
			// Binding to the main looper makes handleMessage run on the main thread, whatever
			// thread called the public methods.
			super(appContext.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Every case builds its notification on the main thread; unknown codes are ignored.
			switch (msg.what) {
			case MSG_SHOW_UPDATE_NOTIFICATION:
				execShowUpdateNotification();
				break;
			case MSG_SHOW_PUSH_NOTIFICATION:
				showPushMessageNotification(msg);
				break;
			case MSG_SHOW_SELF_UPDATE_NOTIFICATION:
				showSelfUpdateNotification(msg);
				break;
			case MSG_SHOW_UPDATE_COMPLETE_NOTIFICATION:
				showUpdateCompleteNotification(msg);
				break;
			default:
				break;
			}
		}

		public void showAppUpdateNotification() {
			// Dropping any still-queued request first collapses a burst of calls into a single
			// rebuild, so only one AsyncTask starts per burst.
			removeMessages(MSG_SHOW_UPDATE_NOTIFICATION);
			sendEmptyMessage(MSG_SHOW_UPDATE_NOTIFICATION);

		}

		public void showSelfUpdateNotification(boolean clear) {
			Message sMessage = obtainMessage(MSG_SHOW_SELF_UPDATE_NOTIFICATION);
			// The flag travels in the message's Bundle and is read back under the same "clear" key
			// when the message is handled.
			sMessage.getData().putBoolean("clear", clear);
			sendMessage(sMessage);
		}

		public void showUpdateCompleteNotification(UpdateAppInfo appinfo) {
			Message sMessage = obtainMessage(MSG_SHOW_UPDATE_COMPLETE_NOTIFICATION);
			sMessage.obj = appinfo;
			// 图标在调用线程(下载线程)加载，不在主线程联网
			sMessage.getData().putParcelable("icon", ImageLoader.getInstance().loadImageSync(
					appinfo.imageUrl, SettingInfo.getInstance().provinceTraffic));
			sendMessage(sMessage);
		}

		/**
		 * 显示自助更新通知
		 * */
		private void showSelfUpdateNotification(Message msg) {

			// When clear is false, FLAG_NO_CLEAR keeps the notification through a clear-all, while
			// FLAG_AUTO_CANCEL still removes it once tapped.
			boolean clear = msg.getData().getBoolean("clear");

			String title = mContext.getResources().getString(
					R.string.notify_title_selfupdate);
			String content = mContext.getResources().getString(
					R.string.notify_summary_selfupdate);

			Notification sNotification = new Notification();
			sNotification.tickerText = title;
			sNotification.icon = R.drawable.ic_app;
			sNotification.when = System.currentTimeMillis();
			sNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (!clear) {
				sNotification.flags |= Notification.FLAG_NO_CLEAR;
			}
			// Tapping opens MainActivity on top of a cleared stack and marks the launch with the
			// fromNotification extra.
			Intent sIntent = new Intent(mContext, MainActivity.class);
			sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			sIntent.putExtra("fromNotification", true);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					NOTIFICATION_SELFT_UPDATE, sIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Uses the platform's standard notification layout, unlike the other kinds here, which
			// supply custom RemoteViews.
			sNotification
					.setLatestEventInfo(mContext, title, content, contentIntent);

			mNotificationManager.notify(NOTIFICATION_SELFT_UPDATE,
					sNotification);

		}

		/**
		 * 显示应用更新完成通知
		 * */
		private void showUpdateCompleteNotification(Message msg) {
			// If msg.obj is null, these defaults stand, so the notification is posted under id
			// 1000 with empty title and text and the default icon.
			int id = 0;
			String title = "";
			String content = "";
			Bitmap icon = null;

			UpdateAppInfo appInfo = (UpdateAppInfo) msg.obj;
			if (appInfo != null) {
				title = mContext.getResources().getString(
						R.string.notify_title_updatecomplete, appInfo.title);
				content = mContext.getResources().getString(
						R.string.notify_summary_updatecomplete, appInfo.title);
				// The bitmap was loaded on the caller's thread and placed in the Bundle before the
				// message was sent.
				icon = msg.getData().getParcelable("icon");

				id = (int) appInfo.sId;
			}

			// The item id is offset into its own range, e.g. sId 42 gives notification id 1042, so
			// each finished app gets its own entry.
			int pushNotificationId = id + 1000;

			Notification sNotification = new Notification();
			sNotification.tickerText = title;
			sNotification.icon = R.drawable.ic_app;
			sNotification.when = System.currentTimeMillis();
			sNotification.flags |= Notification.FLAG_AUTO_CANCEL;

			// True only when the app is reported in front and the top activity belongs to this
			// package; the negated value is passed to the ManagerActivity intent builder.
			boolean isRunningInForeground = (PackageUtil
					.AppisRunningInFront(App.getInstance().getPackageName()) && (PackageUtil
					.getTopActivity(1).equals(App.getInstance().getPackageName())));

			Intent sIntent = ManagerActivity.actionManagerActivityForIntentOutSide(mContext,
					1, true, false, !isRunningInForeground);
			// The request code is the fixed 4 for every finished app, so with FLAG_UPDATE_CURRENT
			// all of these notifications share one PendingIntent that carries the latest intent's
			// extras.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					NOTIFICATION_UPDATE_COMPLETE, sIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			RemoteViews mRemoteViews = new RemoteViews(mContext
					.getPackageName(), R.layout.layout_push_message);
			sNotification.contentView = mRemoteViews;
			sNotification.contentIntent = contentIntent;
			mRemoteViews.setTextViewText(R.id.message_content_title, title);
			mRemoteViews.setTextViewText(R.id.message_content_body, content);
			// Falls back to the app icon drawable when the icon could not be loaded.
			if (icon != null) {
				mRemoteViews.setImageViewBitmap(R.id.message_title_icon, icon);
			} else {
				mRemoteViews.setImageViewResource(R.id.message_title_icon,
						R.drawable.ic_app);
			}

			mNotificationManager.notify(pushNotificationId, sNotification);
		}

		/**
		 * Each argument is stored in the message Bundle under its own key; the private overload
		 * reads the same keys back on the main thread.
		 */
		public void showPushMessageNotification(int type, long id,
												String title, String content, Bitmap icon, boolean clear,
												String data, boolean offlineMsg) {

			Message sMessage = obtainMessage(MSG_SHOW_PUSH_NOTIFICATION);
			sMessage.getData().putInt("type", type);
			sMessage.getData().putLong("id", id);
			sMessage.getData().putString("title", title);
			sMessage.getData().putString("content", content);
			sMessage.getData().putParcelable("icon", icon);
			sMessage.getData().putBoolean("clear", clear);
			sMessage.getData().putString("data", data);
			sMessage.getData().putBoolean("offlineMsg", offlineMsg);

			sendMessage(sMessage);
		}

		/**
		 * 显示推送通知
		 * */
		private void showPushMessageNotification(Message sMessage) {

			// Keys must match those written by the public showPushMessageNotification; a missing
			// key yields 0, false or null.
			Bundle sBundle = sMessage.getData();

			int type = sBundle.getInt("type");
			long id = sBundle.getLong("id");
			String title = sBundle.getString("title");
			String content = sBundle.getString("content");
			Bitmap icon = sBundle.getParcelable("icon");
			boolean clear = sBundle.getBoolean("clear");
			String data = sBundle.getString("data");
			boolean offlineMsg = sBundle.getBoolean("offlineMsg");

			Notification sNotification = new Notification();
			sNotification.tickerText = title;
			sNotification.icon = R.drawable.ic_notification_default;
			sNotification.when = System.currentTimeMillis();
			sNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (!clear) {
				sNotification.flags |= Notification.FLAG_NO_CLEAR;
			}

			// A tap goes to CommonService with action "j" rather than to an activity. Only type,
			// id, title, data and offlineMsg are forwarded; content and icon are not.
			String action = "j";
			Bundle args = new Bundle();
			args.putInt("type", type);
			args.putLong("id", id);
			args.putString("title", title);
			args.putString("data", data);
			args.putBoolean("offlineMsg", offlineMsg);

			Intent sIntent = CommonService.actionCommonServiceIntent(mContext,
					action, args);

			// Using the push id as the request code gives each distinct id its own PendingIntent;
			// the cast keeps only the low 32 bits of the long.
			PendingIntent contentIntent = PendingIntent.getService(mContext,
					(int) id, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			RemoteViews mRemoteViews = new RemoteViews(mContext
					.getPackageName(), R.layout.layout_push_message);
			sNotification.contentView = mRemoteViews;
			sNotification.contentIntent = contentIntent;
			mRemoteViews.setTextViewText(R.id.message_content_title, title);
			mRemoteViews.setTextViewText(R.id.message_content_body, content);
			if (icon != null) {
				mRemoteViews.setImageViewBitmap(R.id.message_title_icon, icon);
			} else {
				mRemoteViews.setImageViewResource(R.id.message_title_icon,
						R.drawable.ic_notification_default);
			}

			// Push ids are offset by 10000, e.g. id 7 is posted as 10007, keeping them apart from
			// the fixed update ids 1, 3 and 4.
			mNotificationManager.notify((int) id + 10000, sNotification);

			// 统计push消息
			StatisticsUtil.addPushShowLog(id, offlineMsg);
		}

		/**
		 * 执行显示应用更新的通知
		 * */
		private void execShowUpdateNotification() {

			// Reading the cache and loading icons happen off the main thread in doInBackground;
			// building and posting happen on the main thread in onPostExecute.
			AsyncTask<String, String, ArrayList<UpdateAppInfoCache>> showUpdateTask = new AsyncTask<String, String, ArrayList<UpdateAppInfoCache>>() {
				@Override
				protected ArrayList<UpdateAppInfoCache> doInBackground(
						String... arg0) {
					ArrayList<UpdateAppInfoCache> appList = UpdateAppInfoCache
							.getAllUpdateAppsCache();
					
					//联网时加载应用图标,用于显示在通知栏中
					if (NetworkStatus.getInstance().isConnected()) {
						// Icons are fetched synchronously one by one, only when online; offline,
						// iconBit is left as it came from the cache.
						for (UpdateAppInfoCache updateAppInfo : appList) {
							updateAppInfo.iconBit = ImageLoader.getInstance()
									.loadImageSync(
											updateAppInfo.imageUrl,
											SettingInfo.getInstance().provinceTraffic);
						}
						return appList;
					} else {
						return appList;
					}
				}

				@Override
				protected void onPostExecute(
						ArrayList<UpdateAppInfoCache> result) {
					Log.e("show notofy", String.valueOf(result.size()));
					// With nothing pending, the cache is still emptied and no notification is
					// posted.
					if (result == null || 0 == result.size()) {
						UpdateAppInfoCache.deleteAppInfo(null);
						return;
					}

					String title = "";
					String content = "";

					if (NetworkStatus.getInstance().isConnected()) {
						// The title resource depends on install permission, and both variants take
						// the number of pending apps.
						title = mContext.getString(PackageUtil
								.hasInstallPermission() ? R.string.notification_title_app_update
								: R.string.notification_title_app_update_downloaded, result.size());
						// index++ <= 5 admits indexes 0 to 5, so up to six names are joined by
						// commas. With 8 apps, names 1 to 6 are joined, then the 7th wraps that
						// string in the "wait" resource and the loop stops; with exactly 6 apps,
						// no wrap happens.
						int index = 0;
						for (UpdateAppInfoCache updateAppInfo : result) {
							if (index++ <= 5) {
								if (!TextUtils.isEmpty(content)) {
									content += ",";
								}
								content += updateAppInfo.name;
							} else {
								content = mContext.getString(PackageUtil
										.hasInstallPermission() ? R.string.text_append_wait
										: R.string.text_append_wait_download,
										content);
								break;
							}
						}
					} else {
						// Offline, the text reports the count and the summed size instead of
						// names, e.g. three 10 MB apps give a total formatted by formatFileSize
						// from 31457280 bytes.
						long totalSize = 0;
						for (UpdateAppInfoCache updateAppInfoCache : result) {
							totalSize += updateAppInfoCache.size;
						}
						title = mContext.getString(
								R.string.notification_title_app_update_offline,
								result.size());
						content = mContext.getString(
								R.string.notification_content_app_update_offline,
								result.size(), Formatter.formatFileSize(
										mContext, totalSize));
					}

					// 创建消息
					Notification sNotification = new Notification();
					sNotification.when = System.currentTimeMillis();
					sNotification.icon = R.drawable.ic_app;
					sNotification.tickerText = title;
					sNotification.flags |= Notification.FLAG_AUTO_CANCEL;

					remoteViews = new RemoteViews(mContext.getPackageName(),
							R.layout.lay_notification);

					remoteViews.setTextViewText(R.id.lay_notification_tv_content,
							title);
					// The more_content line wraps the name list (or offline summary) in a resource
					// chosen by install permission, matching the title's choice.
					String contentMsg = mContext.getString(PackageUtil
							.hasInstallPermission() ? R.string.notice_more_text
							: R.string.notice_more_text_downloaded, content);
					remoteViews.setTextViewText(R.id.more_content,
							contentMsg);

					// Shows the first five icons when at least five apps are pending. If any of
					// those five icons is missing, the icon row and more_content are hidden and
					// the plain text list is shown in the title view instead.
					if (result.size() >= 5) {
						if (result.get(0).iconBit == null
								|| result.get(1).iconBit == null
								|| result.get(2).iconBit == null
								|| result.get(3).iconBit == null
								|| result.get(4).iconBit == null) {
							remoteViews.setViewVisibility(R.id.appLayout,
									View.GONE); // 不显示
							remoteViews.setTextViewText(R.id.title,
									content);
							remoteViews.setViewVisibility(R.id.title,
									View.VISIBLE); // 显示
							remoteViews.setViewVisibility(
									R.id.more_content, View.GONE);
						} else {
							remoteViews.setImageViewBitmap(R.id.app1,
									result.get(0).iconBit);
							remoteViews.setImageViewBitmap(R.id.app2,
									result.get(1).iconBit);
							remoteViews.setImageViewBitmap(R.id.app3,
									result.get(2).iconBit);
							remoteViews.setImageViewBitmap(R.id.app4,
									result.get(3).iconBit);
							remoteViews.setImageViewBitmap(R.id.app5,
									result.get(4).iconBit);
						}
					}
					// Same rule for exactly four apps; when all four icons are present, the unused
					// fifth slot is hidden.
					if (result.size() == 4) {
						if (result.get(0).iconBit == null
								|| result.get(1).iconBit == null
								|| result.get(2).iconBit == null
								|| result.get(3).iconBit == null) {
							remoteViews.setViewVisibility(R.id.appLayout,
									View.GONE); // 不显示
							remoteViews.setTextViewText(R.id.title,
									content);
							remoteViews.setViewVisibility(R.id.title,
									View.VISIBLE); // 显示
							remoteViews.setViewVisibility(
									R.id.more_content, View.GONE);
						} else {

							remoteViews.setImageViewBitmap(R.id.app1,
									result.get(0).iconBit);
							remoteViews.setImageViewBitmap(R.id.app2,
									result.get(1).iconBit);
							remoteViews.setImageViewBitmap(R.id.app3,
									result.get(2).iconBit);
							remoteViews.setImageViewBitmap(R.id.app4,
									result.get(3).iconBit);
							// 当前不显示
							remoteViews.setViewVisibility(R.id.app5,
									View.GONE);
						}
					}
					// Three apps: all three icons or the text fallback; slots 4 and 5 are hidden.
					if (result.size() == 3) {
						if (result.get(0).iconBit == null
								|| result.get(1).iconBit == null
								|| result.get(2).iconBit == null) {
							remoteViews.setViewVisibility(R.id.appLayout,
									View.GONE); // 不显示
							remoteViews.setTextViewText(R.id.title,
									content);
							remoteViews.setViewVisibility(R.id.title,
									View.VISIBLE); // 显示
							remoteViews.setViewVisibility(
									R.id.more_content, View.GONE);
						} else {

							remoteViews.setImageViewBitmap(R.id.app1,
									result.get(0).iconBit);
							remoteViews.setImageViewBitmap(R.id.app2,
									result.get(1).iconBit);
							remoteViews.setImageViewBitmap(R.id.app3,
									result.get(2).iconBit);
							// 当前不显示
							remoteViews.setViewVisibility(R.id.app4,
									View.GONE);
							remoteViews.setViewVisibility(R.id.app5,
									View.GONE);
						}
					}
					// Two apps: all icons or the text fallback; slots 3 to 5 are hidden.
					if (result.size() == 2) {
						if (result.get(0).iconBit == null
								|| result.get(1).iconBit == null) {
							remoteViews.setViewVisibility(R.id.appLayout,
									View.GONE); // 不显示
							remoteViews.setTextViewText(R.id.title,
									content);
							remoteViews.setViewVisibility(R.id.title,
									View.VISIBLE); // 显示
							remoteViews.setViewVisibility(
									R.id.more_content, View.GONE);
						} else {
							remoteViews.setImageViewBitmap(R.id.app1,
									result.get(0).iconBit);
							remoteViews.setImageViewBitmap(R.id.app2,
									result.get(1).iconBit);
							// 当前不显示
							remoteViews.setViewVisibility(R.id.app3,
									View.GONE);
							remoteViews.setViewVisibility(R.id.app4,
									View.GONE);
							remoteViews.setViewVisibility(R.id.app5,
									View.GONE);
						}
					}
					// One app: its icon or the text fallback; slots 2 to 5 are hidden.
					if (result.size() == 1) {
						if (result.get(0).iconBit == null) {
							remoteViews.setViewVisibility(R.id.appLayout,
									View.GONE); // 不显示
							remoteViews.setTextViewText(R.id.title,
									content);
							remoteViews.setViewVisibility(R.id.title,
									View.VISIBLE); // 显示
							remoteViews.setViewVisibility(
									R.id.more_content, View.GONE);
						} else {
							remoteViews.setImageViewBitmap(R.id.app1,
									result.get(0).iconBit);
							// 当前不显示
							remoteViews.setViewVisibility(R.id.app2,
									View.GONE);
							remoteViews.setViewVisibility(R.id.app3,
									View.GONE);
							remoteViews.setViewVisibility(R.id.app4,
									View.GONE);
							remoteViews.setViewVisibility(R.id.app5,
									View.GONE);
						}
					}

					Calendar sCalendar = Calendar.getInstance();
					sCalendar.setTimeInMillis(System.currentTimeMillis());

					// Evaluated at post time and negated into the ManagerActivity intent, as in
					// showUpdateCompleteNotification.
					boolean isRunningInForeground = (PackageUtil
							.AppisRunningInFront(App.getInstance().getPackageName()) && (PackageUtil
							.getTopActivity(1).equals(App.getInstance().getPackageName())));

					// The cache is emptied once the list has been read, so the next run shows only
					// apps cached after this point.
					UpdateAppInfoCache.deleteAppInfo(null);
					sNotification.contentView = remoteViews;

					Intent sIntent = ManagerActivity.actionManagerActivityForIntentOutSide(
							mContext, 1, true,
							false, !isRunningInForeground);
					// Request code 1 matches the notify id, so a later update notification reuses
					// and refreshes this PendingIntent.
					PendingIntent contentIntent = PendingIntent.getActivity(
							mContext, NOTIFICATION_APP_UPDATE, sIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					sNotification.contentIntent = contentIntent;

					mNotificationManager.notify(NOTIFICATION_APP_UPDATE,
							sNotification);
				}
			};
			// Started from handleMessage, so execute() is always called on the main thread, where
			// AsyncTask must be started.
			showUpdateTask.execute();
		}
	}

}
