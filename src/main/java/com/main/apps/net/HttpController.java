/*
 * Wraps every network call the client makes to its catalog and tracker servers, parsing their JSON
 * replies and passing results to callers, the local database cache or the settings store. Public
 * asynchronous methods queue a Runnable through execute onto a single-thread pool, so background
 * requests run one at a time in submission order. Each reports through an HttpListener, usually
 * with progress 0 before the request and 100 with the result, or null on failure. The synchronous
 * variants return their list directly, or null. Server base addresses come from the
 * comma-separated serverUrl setting, which getBackupUrl can replace.
 */
package com.main.apps.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.activity.AppGridActivity;
import com.main.apps.database.DbContent;
import com.main.apps.dialog.UpdateAlertDialog;
import com.main.apps.download.DownloadService;
import com.main.apps.download.HttpDownloader;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.BookUrlInfo;
import com.main.apps.entity.ClassifyInfo;
import com.main.apps.entity.CourseInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.HotWordInfo;
import com.main.apps.entity.ScreenAdInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.entity.WebUrlInfo;
import com.main.apps.log.Log;
import com.main.apps.notification.NotificationManager;
import com.main.apps.util.AesUtil;
import com.main.apps.util.Base64;
import com.main.apps.util.Crc32Util;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.main.apps.util.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpController {

	/**
	 * Created on first call to getInstance and kept for the life of the process.
	 */
	private static HttpController mInstance;
	/**
	 * Futures of keyed tasks, so a newer task under the same key can cancel the older one; only
	 * getAutoCompleteSearchKey supplies a key.
	 */
	private ConcurrentHashMap<String, Future<?>> mTasks = new ConcurrentHashMap<String, Future<?>>();
	/**
	 * Used as a set of listeners: the value is always this controller and is never read; only
	 * checkSoftUpdateCallBack iterates the keys.
	 */
	private ConcurrentHashMap<HttpListener, Object> mListenersMap = new ConcurrentHashMap<HttpListener, Object>();
	/**
	 * One client shared by every request and also handed to each HttpDownloader.
	 */
	private MyHttpClient mHttpClient;
	/**
	 * Fixed pool of one thread, so all queued requests run strictly one after another.
	 */
	private ExecutorService mThreadPool;

	/**
	 * Callback base with empty bodies, so a subclass overrides only the events it cares about. By
	 * convention, progress 0 marks the start of a request and 100 its end, and a null list or item
	 * at 100 means the request failed.
	 */
	public static abstract class HttpListener {

		/**
		 * Receives -1 when there is no network or the check threw, otherwise the server's "a"
		 * value from checkAppUpdateSync.
		 */
		public void checkAppUpdateNowCallBack(int updatestate) {
		}

		/**
		 * tabindex is the id passed to getClassifyList, echoed back so a listener can match the
		 * reply to its tab.
		 */
		public void getClassifyListCallBack(ArrayList<ClassifyInfo> list, int progress, int tabindex) {

		}

		public void getAppDetailInfoCallBack(AppInfo item, int progress) {

		}

		public void getAppCommentInfoCallBack(AppInfo item, int progress) {

		}

		public void getHomePageInfoCallBack(ArrayList<WebUrlInfo> list, int progress) {
		}

		public void getHotKeyListCallBack(ArrayList<HotWordInfo> list, int progress) {
		}

		public void feedbackCallBack(int progress, boolean bResult) {
		}

		public void CommentCallBack(int progress, boolean bResult) {
		}

		public void getRelevantAppInfoCallBack(ArrayList<BaseEntity> list, int progress) {
		}

		public void uploadPPAssistantInfoCallBack(int progress, boolean bResult) {
		}

		public void getAppCourseListCallBack(ArrayList<CourseInfo> list, int progress) {
		}

		public void getAutoCompleteSearchKeyCallBack(ArrayList<String> list, int progress) {
		}

		// check version callback
		public void checkSoftUpdateCallBack(ArrayList<AppInfo> list, int progress) {
		}

		public void getBookUrlListCallBack(ArrayList<BookUrlInfo> list, int progress) {
		}
	}

	/**
	 * The single worker thread set up here is what serializes every execute call.
	 */
	private HttpController() {
		mHttpClient = new MyHttpClient();
		mThreadPool = Executors.newFixedThreadPool(1);
	}

	/**
	 * Lazily creates the shared controller; every caller gets this same object afterwards.
	 */
	public static HttpController getInstance() {
		if (mInstance == null) {
			mInstance = new HttpController();
		}

		return mInstance;
	}

	/**
	 * A listener added twice is stored once because it is the map key. Registered listeners only
	 * receive soft-update results from checks started without an explicit listener.
	 */
	public void addListener(HttpListener listener) {
		mListenersMap.put(listener, this);
	}

	public void removeListener(HttpListener listener) {
		mListenersMap.remove(listener);
	}

	/**
	 * Splits the stored list on commas; entry 0 is the no-cache API host, and getUploadLogUrl
	 * picks other entries by index.
	 */
	private String[] getServerUrl() {
		return SettingInfo.getInstance().serverUrl.split(",");
	}

	/**
	 * Fixed base; callers append a one-letter method and its parameters after "m=", e.g. "c&id=5"
	 * for a classify list.
	 */
	private String getApiUrl() {
		return "http://catalog.example/api.aspx?iszip=1&m=";
	}

	/**
	 * Builds the no-cache base from the first serverUrl entry, so it changes when getBackupUrl
	 * stores a new list.
	 */
	private String getApiUrlWithNoCache() {
		return "http://" + getServerUrl()[0] + "/nocache/api.aspx?iszip=1&m=";
	}

	/**
	 * type is used as an index into the server list, e.g. type 2 selects the third entry; an index
	 * past the end throws ArrayIndexOutOfBoundsException, which uploadStatistics catches.
	 */
	private String getUploadLogUrl(int type) {
		return "http://" + getServerUrl()[type];
	}

	/**
	 * Only builds the downloader around a GET for downloadUrl; the caller starts it. Returns null
	 * if building the request or downloader throws.
	 */
	public HttpDownloader downloadFile(DownloadTask task, String downloadUrl,
			HttpDownloader.DownloadListener listener) {
		HttpDownloader httpDownloader = null;
		try {
			Log.debug(HttpController.class, "downloadFile downloadUrl = " + downloadUrl);

			httpDownloader = new HttpDownloader(task, mHttpClient, mHttpClient.createHttpGet(downloadUrl), listener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpDownloader;
	}

	/**
	 * Fetches a zip into app-private storage, unpacks it into a "rich" folder beside it and
	 * returns the unzip result. Returns false for a null or empty url or on any exception.
	 */
	public boolean downloadRich(String url) {
		boolean bResult = false;
		FileOutputStream outputStream = null;
		File dataFile = null;

		try {
			if (url == null || url.length() == 0)
				return bResult;
			
			Context context = App.getInstance().getApplicationContext();

			Log.debug(HttpController.class, "downloadRich url=" + url);

			// Removes any leftover zip first so the new download does not start from old bytes.
			dataFile = context.getFileStreamPath("rich.zip");
			Util.deleteFile(dataFile);

			// Mode 0 opens the file as private to the app; the download is written from offset 0.
			outputStream = context.openFileOutput("rich.zip", 0);
			HttpDownloader httpDownloader = new HttpDownloader(mHttpClient, mHttpClient.createHttpGet(url));
			httpDownloader.download(outputStream, 0L);
			// The target folder is the zip's parent directory plus "rich", e.g. files/rich for
			// files/rich.zip.
			bResult = Util.upZipFile(dataFile, dataFile.getParent() + File.separator + "rich");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}

				// The zip is deleted whether unpacking worked or not; only the unpacked folder is
				// kept.
				Util.deleteFile(dataFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bResult;
	}

	/**
	 * Fetches the folder app list with method "u", tags every entry with folderType and marks
	 * installed apps. folderType is not sent to the server, so every folder type gets the same
	 * request. Returns null on a bad status or any exception.
	 */
	public ArrayList<AppInfo> getGameFolderAppList(int folderType, boolean saveToCache) {

		try {
			String url = getApiUrlWithNoCache() + "u";

			String result = mHttpClient.doGet(url);
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject == null || jsonObject.getInt("a") != 1) {
				return null;
			}

			ArrayList<AppInfo> list = new ArrayList<AppInfo>();
			JSONArray array = jsonObject.getJSONArray("b");
			int length = array.length();
			for (int i = 0; i < length; ++i) {
				AppInfo appInfo = new AppInfo();
				appInfo.parseWidgetInfo(array.getString(i));
				appInfo.folderType = folderType;
				appInfo.manual = 0;

				// manual starts at 0 and becomes 1 only when the package is installed and its
				// launch activity can be resolved.
				if (PackageUtil.isInstalledApk(appInfo.packageName) == true) {
					try {
						Intent intent = App.getInstance().getPackageManager()
								.getLaunchIntentForPackage(appInfo.packageName);
						// If the package has no launch intent, this throws NullPointerException,
						// which the inner catch absorbs, so the item stays in the list with manual
						// 0.
						ComponentName cn = intent.getComponent();
						appInfo.className = cn.getClassName();
						appInfo.manual = 1;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				list.add(appInfo);
			}

			// Saving replaces or adds the cached list for folderType only when requested; callers
			// reading the return value still get the list either way.
			if (saveToCache == true) {
				DbContent.AppInfo.addAppList(list, folderType, false);
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Background refresh whose only lasting effect is the cache write; the fetched list is
	 * discarded.
	 */
	public void updateFolderAppList(final int tabId) {
		execute(new Runnable() {

			@Override
			public void run() {
				getFolderAppList(tabId, true);
			}
		});
	}

	public ArrayList<AppInfo> getFolderAppList(final int tabId, boolean saveToCache) {
		return getGameFolderAppList(tabId, saveToCache);
	}

	/**
	 * Loads the category list for id with method "c". It falls back to the cached reply when the
	 * network returns nothing.
	 */
	public void getClassifyList(final int id, final HttpListener l) {
		execute(new Runnable() {
			@Override
			public void run() {
				boolean fromCache = false;
				try {
					getClassifyListCallBack(null, 0, id, l);
					String apiurl = "c&id=" + id;

					String url = getApiUrl() + apiurl;

					String result = mHttpClient.doGet(url);
					// An empty body is treated as offline and the last cached reply for the same
					// apiurl is used. Any failure here, including an unusable cache entry, ends in
					// the catch, which reports null at progress 100.
					if (TextUtils.isEmpty(result)) {
						DbContent.ApiCache apiCache = DbContent.ApiCache.getItem(apiurl);
						result = new String(apiCache.data);
						fromCache = true;
					}

					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						getClassifyListCallBack(null, 100, id, l);
						return;
					}

					ArrayList<ClassifyInfo> list = new ArrayList<ClassifyInfo>();
					JSONArray array = jsonObject.getJSONArray("b");
					int length = array.length();
					for (int i = 0; i < length; ++i) {
						ClassifyInfo item = new ClassifyInfo();
						item.parse(array.getString(i));
						list.add(item);
					}

					getClassifyListCallBack(list, 100, id, l);
					// Only a fresh, non-empty reply is cached, keyed by the relative apiurl, so a
					// cached reply is never written back onto itself.
					if (!fromCache && list != null && list.size() > 0) {
						DbContent.ApiCache.addItem(apiurl, jsonObject.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					getClassifyListCallBack(null, 100, id, l);
				}
			}
		});
	}

	/**
	 * Like the other private *CallBack helpers, this forwards to l only when it is non-null; a
	 * null listener silently drops the event.
	 */
	private void getClassifyListCallBack(final ArrayList<ClassifyInfo> list, final int progress, final int id,
			final HttpListener l) {
		if (l != null) {
			l.getClassifyListCallBack(list, progress, id);
		}
	}

	/**
	 * Sends a log payload to the server entry selected by type. It returns early when data is
	 * empty or there is no connection, so nothing is cleared in those cases.
	 */
	public void uploadStatistics(final int type, final String data) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (TextUtils.isEmpty(data)) {
						return;
					}

					if (NetworkStatus.getInstance().isConnected() == false) {
						return;
					}

					String dataurl = getUploadLogUrl(type);

					// The payload is encrypted first and then compressed; the same pipeline is
					// used for the soft-update request.
					byte[] bytes = AesUtil.encrypt("AES_KEY_16_BYTES".getBytes(), data.getBytes());
					bytes = Util.gzipCompress(bytes);
					int length = bytes.length;
					// The first 10 bytes of the compressed output are not sent, so the entity
					// length is length - 10, e.g. 250 compressed bytes give a 240-byte body.
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes, 10, length - 10);
					InputStreamEntity entity = new InputStreamEntity(byteArrayInputStream, length - 10);

					String response = mHttpClient.doPost(dataurl, entity);

					Log.debug(HttpController.class, "uploadStatistics response = " + response);

					// A body of "ok" or "1", in any case, counts as success. On success the upload
					// time and cppa flag are saved and logs up to logLastUploadId are cleared.
					if ("ok".equalsIgnoreCase(response) == true || "1".equalsIgnoreCase(response) == true) {
						SettingInfo.getInstance().logLastUpdateTime = System.currentTimeMillis();

						SettingInfo.getInstance().cppa = true;
						SettingInfo.getInstance().save();

						DbContent.Statistics.clearLogs(type, SettingInfo.getInstance().logLastUploadId);
					} else {
						// On any other reply only old logs of this type are dropped, so recent
						// ones remain for the next upload.
						DbContent.Statistics.clearOldLogs(type);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reports a download URL and network type with an empty POST. Both values are appended to the
	 * query exactly as given, without URL encoding.
	 */
	public void uploadDownloadState(final int nettype, final String downloadurl) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					String dataurl = "http://tracker.example/stats/1.txt?" + "url=" + downloadurl + "&net=" + nettype;
					mHttpClient.doPost(dataurl);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Queues a self-update check only when at least 86,400,000 ms (24 hours) have passed since
	 * lastUpdateCheck; otherwise it does nothing.
	 */
	public void checkAppUpdate() {
		long totalTime = System.currentTimeMillis() - SettingInfo.getInstance().lastUpdateCheck;
		if (totalTime >= 86400000) {
			execute(new Runnable() {
				@Override
				public void run() {
					checkAppUpdateSync(null);
				}
			});
		}
	}

	/**
	 * Same check with no 24-hour gate; the result goes to l.
	 */
	public void checkAppUpdateNow(final HttpListener l) {
		execute(new Runnable() {
			@Override
			public void run() {
				checkAppUpdateSync(l);
			}
		});
	}

	private void checkAppUpdateNowCallBack(final int updatestate, final HttpListener l) {
		if (l != null) {
			l.checkAppUpdateNowCallBack(updatestate);
		}
	}

	/**
	 * Checks for a newer version of this app and then either downloads it, shows a dialog or posts
	 * a notification. The synchronized lock keeps two checks from interleaving their settings
	 * writes.
	 */
	synchronized private void checkAppUpdateSync(final HttpListener l) {
		try {
			if (!NetworkStatus.getInstance().isConnected()) {
				checkAppUpdateNowCallBack(-1, l);
				return;
			}

			Context context = App.getInstance().getApplicationContext();
			String pack = context.getPackageName();
			// id -1 and flag 0 are the fixed values under which the self-update download task is
			// stored and looked up.
			int id = -1;
			int flag = 0;

			// An existing self-update task short-circuits the check: states 1 to 3 return at once,
			// state 4 restarts the download from the stored url and version, and any other state
			// falls through to the server query. These early returns send no callback.
			DownloadTask dtask = DownloadTask.getDownloadTask(context, id, pack);
			if (dtask != null) {
				switch (dtask.state) {
				case 1:
				case 2:
				case 3:
					return;
				case 4:
					DownloadService.downloadApp(context, id, flag, dtask.pkg, dtask.downloadUrl, dtask.version,
							dtask.versionCode, 0l, 0l, false);
					return;
				}
			}

			// Sends version code, channel, signature and package name with method "g".
			String url = getApiUrl() + "g&v=" + Util.getAppVersionCode() + "&c=" + Util.getChannel() + "&s="
					+ Util.getSelfSignature() + "&p=" + App.getInstance().getPackageName();

			String result = mHttpClient.doGet(url);

			JSONObject jsonObject = new JSONObject(result);
			int a = jsonObject.getInt("a");

			// "az" is saved as protectDays on every successful reply; checkSoftUpdateSync compares
			// the device's active time against it.
			long days = jsonObject.getLong("az");
			SettingInfo.getInstance().protectDays = days;
			SettingInfo.getInstance().save();

			// The server's "cf" flag sets autoUpdate only while autoUpdateClick is false, so it
			// never overrides a stored user choice.
			if (SettingInfo.getInstance().autoUpdateClick == false) {
				// app auto update
				int updateflag = jsonObject.getInt("cf");
				android.util.Log.e("cf", String.valueOf(updateflag));
				SettingInfo.getInstance().autoUpdate = (updateflag == 1);
				SettingInfo.getInstance().save();
			}

			// True only when this app runs in front and the top entry from getTopActivity(1)
			// equals the package name.
			boolean bAppFront = false;
			if (PackageUtil.AppisRunningInFront(App.getInstance().getPackageName()) == true) {
				String topActivity = PackageUtil.getTopActivity(1);
				if (topActivity.equals(App.getInstance().getPackageName()) == true) {
					bAppFront = true;
				}
			}

			// "a" == 0 means no update; any other value reads URL, description, md5, version name
			// and code from the reply.
			if (a != 0) {
				String apkUrl = jsonObject.getString("w");
				String description = jsonObject.getString("z");
				String md5 = jsonObject.getString("v");
				String versionName = jsonObject.getString("x");
				int versionCode = jsonObject.getInt("y");

				// For a == 2 on Wi-Fi the APK downloads without asking. Every other non-zero case
				// sets manualUpdate and asks the user.
				if (a == 2 && NetworkStatus.getInstance().isWiFiConnected()) {
					SettingInfo.getInstance().manualUpdate = false;

					DownloadService.downloadApp(context, id, flag, context.getPackageName(), apkUrl, versionName,
							versionCode, 0l, 0l, false);
				} else {
					SettingInfo.getInstance().manualUpdate = true;

					// The dialog appears only in the foreground and not over AppGridActivity;
					// otherwise a notification is used.
					if (bAppFront == true
							&& PackageUtil.getTopActivity(0).equals(AppGridActivity.class.getName()) == false) {
						UpdateAlertDialog.actionUpdateAlertDialog(context, description, apkUrl, versionName,
								versionCode);
					} else {
						// The notification is shown once per version name, e.g. a second check
						// that still returns the same version name stays silent.
						if (SettingInfo.getInstance().updateVersionName.equals(versionName) == false) {
							NotificationManager.getInstance().showSelfUpdateNotification(false);

							SettingInfo.getInstance().updateVersionName = versionName;
							SettingInfo.getInstance().save();
						}
					}
				}

				SettingInfo.getInstance().updateApkmd5 = md5;
				SettingInfo.getInstance().save();
			}

			// Reached only after a full reply. Early returns and exceptions leave lastUpdateCheck
			// unchanged, so checkAppUpdate will try again on its next call.
			SettingInfo.getInstance().lastUpdateCheck = System.currentTimeMillis();
			SettingInfo.getInstance().save();

			checkAppUpdateNowCallBack(a, l);
		} catch (Exception e) {
			checkAppUpdateNowCallBack(-1, l);
			e.printStackTrace();
		}
	}

	/**
	 * Queues checkSoftUpdateSync; pass a null l to report to the registered listeners instead.
	 */
	public void checkSoftUpdate(final HttpListener l, final boolean isfirst, final boolean manual, final boolean isfirstclick) {
		execute(new Runnable() {
			@Override
			public void run() {
				checkSoftUpdateSync(l, isfirst, manual, isfirstclick);
			}
		});
	}

	/**
	 * Posts the installed-app list to the server and stores the apps it reports as updatable.
	 * Returns true only when the server answers "a" == 1; every exit reports progress 100 with the
	 * list or null.
	 */
	public boolean checkSoftUpdateSync(final HttpListener l, final boolean isfirst, final boolean manual, final boolean isfirstclick) {
		try {
			checkSoftUpdateCallBack(null, 0, l);
			
			boolean simstate = Util.isSimAvailable();

			if (NetworkStatus.getInstance().isConnected() == false) {
				checkSoftUpdateCallBack(null, 100, l);
				return false;
			}

			// Chooses the request index. Manual checks use manualSoftCheckUpdateCount. Automatic
			// checks use autoSoftCheckUpdateCount, reset to 0 on a first click when it is 0 or 1,
			// and raised from 0 to 1 when a SIM is present, e.g. automatic, not first click, SIM,
			// count 0 gives index 1.
			int index = 0;
			if (manual == true) {
				index = SettingInfo.getInstance().manualSoftCheckUpdateCount;
			} else {
				index = SettingInfo.getInstance().autoSoftCheckUpdateCount;
				if (isfirstclick) {
					if (index <= 1) {
						index = 0;
					}
				} else if (simstate && index == 0) {
					index = 1;
				}
			}

			Log.info(HttpController.class, "manual->" + manual + ", zero->" + isfirstclick + ", index=" + index);

			String url = getApiUrlWithNoCache() + "u&i=" + index + "&c=" + Util.getChannel();

			JSONArray installedAppJsonArray = new JSONArray();
			// getNeedUpdateedApp fills the array in place; if every package is filtered out, no
			// request is sent.
			getNeedUpdateedApp(installedAppJsonArray);
			if (installedAppJsonArray == null || installedAppJsonArray.length() == 0) {
				checkSoftUpdateCallBack(null, 100, l);
				return false;
			}

			// protect is 1 while device uptime plus the stored active time is at most protectDays
			// in milliseconds, e.g. protectDays 3 gives a limit of 259,200,000 ms; beyond that it
			// is 0.
			long time = SystemClock.elapsedRealtime() + SettingInfo.getInstance().userActiveTimeCount;

			int original = 1;
			if (time > SettingInfo.getInstance().protectDays * 24 * 60 * 60 * 1000) {
				original = 0;
			}

			String currentTime = String.valueOf(System.currentTimeMillis());

			final JSONObject sJSONObject = new JSONObject();
			// The device id is encrypted with the same timestamp that is sent as "time".
			sJSONObject.put("id", Util.encryptString(Util.getIMEI(), currentTime));
			sJSONObject.put("count", 0);
			sJSONObject.put("pt", Util.getDeviceName());
			sJSONObject.put("time", currentTime);
			sJSONObject.put("channel", Util.getChannel());
			sJSONObject.put("index", index);
			sJSONObject.put("sstate", Util.isSimAvailable() ? 1 : 0);
			sJSONObject.put("protect", original);
			sJSONObject.put("shopid", Util.getShopId());
			sJSONObject.put("marketid", Util.getMarketId());
			sJSONObject.put("version", Util.getAppVersionCode());
			sJSONObject.put("sversion", Util.getSdkVersion());
			sJSONObject.put("networkState", NetworkStatus.getInstance().getNetWorkState());
			sJSONObject.put("groupid", SettingInfo.getInstance().usergroupid);

			sJSONObject.put("data", installedAppJsonArray);

			// Same encrypt, compress and trim-10-bytes pipeline as uploadStatistics, posted as an
			// octet stream.
			byte[] bytes = AesUtil.encrypt("AES_KEY_16_BYTES".getBytes(), sJSONObject.toString().getBytes());
			bytes = Util.gzipCompress(bytes);
			int length = bytes.length;
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes, 10, length - 10);
			InputStreamEntity entity = new InputStreamEntity(byteArrayInputStream, length - 10);

			HttpPost httpPost = mHttpClient.createHttpPost(url);
			httpPost.setHeader("Content-Type", "application/octet-stream");
			httpPost.setEntity(entity);
			String result = mHttpClient.doPost(httpPost);
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject == null || jsonObject.getInt("a") != 1) {
				checkSoftUpdateCallBack(null, 100, l);
				return false;
			}

			// Counters advance only after a successful reply: a manual check decrements its count.
			// An automatic one stores index + 1, e.g. index 1 saves 2, and records the check time
			// when index > 0.
			if (manual == true) {
				SettingInfo.getInstance().manualSoftCheckUpdateCount -= 1;
			} else {
				SettingInfo.getInstance().autoSoftCheckUpdateCount = index + 1;
				
				if (index > 0) {
					SettingInfo.getInstance().lastSoftUpdateAutoCheck = System.currentTimeMillis();
				}
			}

			SettingInfo.getInstance().save();

			ArrayList<AppInfo> list = new ArrayList<AppInfo>();
			JSONArray array = jsonObject.getJSONArray("b");
			int length1 = array.length();
			for (int i = 0; i < length1; ++i) {
				AppInfo item = new AppInfo();
				item.parse(array.getString(i));
				list.add(item);
			}

			// The parsed list is saved to the update table before listeners are told.
			DbContent.UpdateAppInfo.addAppList(list);

			checkSoftUpdateCallBack(list, 100, l);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			checkSoftUpdateCallBack(null, 100, l);
		}

		return false;
	}

	/**
	 * Appends one array per installed, non-filtered package to jsonArray: [package, versionCode,
	 * crc of the installed APK, crc of the matching APK in /system/app or "", kind]. The result is
	 * delivered only through jsonArray; the returned 0.0 carries no information.
	 */
	private double getNeedUpdateedApp(JSONArray jsonArray) {
		Context context = App.getInstance().getApplicationContext();

		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		String systemSingture = PackageUtil.getSystemSignature(context);

		for (PackageInfo pi : packages) {
			// skip apps excluded from the update check
			if (Util.filterUpdateApp(context, pi, systemSingture)) {
				continue;
			}

			JSONArray tempJsonArray = new JSONArray();
			
			String packageName = pi.packageName;
			tempJsonArray.put(packageName);

			int versionCode = pi.versionCode;
			tempJsonArray.put(versionCode);

			String filePath = pi.applicationInfo.sourceDir;
			String crc = Crc32Util.getApkFileSFCrc32(filePath);
			tempJsonArray.put(crc);

			// For a system app that has been updated, scans /system/app for a non-empty .apk whose
			// archive declares the same package and records its crc as the fourth element. The
			// scan stops at the first match, and archives that fail to parse are skipped.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
				File dirFile = new File("/system/app");
				if (dirFile != null && dirFile.exists()) {
					File[] files = dirFile.listFiles();
					for (File file : files) {
						if (file == null || file.length() <= 0 || file.getName().endsWith(".apk") == false) {
							continue;
						}

						try {
							PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
							if (packageInfo == null) {
								continue;
							}

							String packageName1 = packageInfo.packageName;
							if (packageName.equals(packageName1) == false) {
								continue;
							}

							String crc1 = Crc32Util.getApkFileSFCrc32(file.getAbsolutePath());
							tempJsonArray.put(crc1);
							break;
						} catch (Exception e) {
						}
					}
				}
			}

			// keep a fixed slot for the original system apk crc
			if (tempJsonArray.length() < 4) {
				tempJsonArray.put("");
			}

			// The last element is 2 for an updated system app, 1 for other system apps and 3 for
			// user apps. The updated-system check comes first because such apps may also carry
			// FLAG_SYSTEM.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
				tempJsonArray.put(2);
			} else if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				tempJsonArray.put(1);
			} else {
				tempJsonArray.put(3);
			}

			jsonArray.put(tempJsonArray);
		}

		return 0.0;
	}

	/**
	 * Unlike the other forwarders, a null l is not a no-op here.
	 */
	private void checkSoftUpdateCallBack(final ArrayList<AppInfo> list, final int progress, final HttpListener l) {
		if (l != null) {
			l.checkSoftUpdateCallBack(list, progress);
		} else {
			// a check started without a listener reports to the registered ones
			for (HttpListener listener : mListenersMap.keySet()) {
				listener.checkSoftUpdateCallBack(list, progress);
			}
		}
	}

	/**
	 * Loads the home page links with "l&id=70&tid=2". It skips the request entirely when a stored
	 * home page exists and is under an hour old (3,600,000 ms); in that case no callback fires at
	 * all.
	 */
	public void getHomePageInfo(final HttpListener l) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					long timeElapse = System.currentTimeMillis() - SettingInfo.getInstance().lastCheckHomePage;
					if (TextUtils.isEmpty(SettingInfo.getInstance().getHomePage()) == false && timeElapse < 60 * 60
							* 1000) {
						return;
					}

					getHomePageInfoCallBack(null, 0, l);

					String url = getApiUrl() + "l&id=70&tid=2";

					String result = mHttpClient.doGet(url);
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						getHomePageInfoCallBack(null, 100, l);
						return;
					}

					ArrayList<WebUrlInfo> list = new ArrayList<WebUrlInfo>();
					JSONArray array = jsonObject.getJSONArray("b");
					int length = array.length();
					for (int i = 0; i < length; ++i) {
						WebUrlInfo item = new WebUrlInfo();
						item.parse(array.getString(i));
						list.add(item);
					}

					// The check time is saved even for an empty reply, but the stored home page is
					// replaced only when the array has entries, so an empty reply keeps the old
					// page.
					SettingInfo.getInstance().lastCheckHomePage = System.currentTimeMillis();
					SettingInfo.getInstance().save();

					if (length > 0) {
						SettingInfo.getInstance().setHomePage(array);

						SettingInfo.getInstance().save();
					}

					getHomePageInfoCallBack(list, 100, l);
				} catch (Exception e) {
					e.printStackTrace();
					getHomePageInfoCallBack(null, 100, l);
				}
			}
		});
	}

	private void getHomePageInfoCallBack(final ArrayList<WebUrlInfo> list, final int progress, final HttpListener l) {
		if (l != null) {
			l.getHomePageInfoCallBack(list, progress);
		}
	}

	/**
	 * Builds the relative query from rootid: -5 and -4 use method "z" with version and group, -7
	 * uses "f" with paging only, and any other id uses "l" with version, group and
	 * actionMarketTimes. Returns null on any exception.
	 */
	public ArrayList<BaseEntity> getAppList(long rootid, int pageIndex, int pageSize, long tabid) {
		try {
			String apiurl = null;
			String usergroupid = SettingInfo.getInstance().usergroupid;
			int actionTime = SettingInfo.getInstance().actionMarketTimes;

			if (rootid == -5L || rootid == -4L) {
				apiurl = "z&id=" + tabid + "&pi=" + pageIndex + "&ps=" + pageSize + "&v=" + Util.getAppVersionCode()
						+ "&g=" + usergroupid;
			} else if (rootid == -7L) {
				apiurl = "f&pi=" + pageIndex + "&ps=" + pageSize;
			} else {
				apiurl = "l&id=" + tabid + "&pi=" + pageIndex + "&ps=" + pageSize + "&v=" + Util.getAppVersionCode()
						+ "&g=" + usergroupid + "&t=" + actionTime;
			}

			return getAppList(apiurl, rootid, pageIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Fetches apiurl, falling back to the cached reply when the body is empty. Entries whose parse
	 * returns null are skipped. Returns null on a bad status or exception.
	 */
	private ArrayList<BaseEntity> getAppList(String apiurl, long rootid, int pageIndex) {
		try {
			boolean fromCache = false;
			String url = getApiUrl() + apiurl;

			String result = mHttpClient.doGet(url);
			if (TextUtils.isEmpty(result)) {
				DbContent.ApiCache apiCache = DbContent.ApiCache.getItem(apiurl);
				result = new String(apiCache.data);
				fromCache = true;
			}

			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject == null || jsonObject.getInt("a") != 1) {
				return null;
			}

			ArrayList<BaseEntity> list = new ArrayList<BaseEntity>();
			JSONArray array = jsonObject.getJSONArray("b");
			int length = array.length();
			for (int i = 0; i < length; ++i) {
				BaseEntity item = new BaseEntity();
				item = item.parse(array.getString(i));

				if (item != null) {
					list.add(item);
				}
			}

			// Only a fresh first page is cached, so an offline fallback can only restore page 1;
			// later pages fall back to whatever is stored under their own key.
			if (!fromCache && pageIndex == 1) {
				if (list != null && list.size() > 0) {
					DbContent.ApiCache.addItem(apiurl, jsonObject.toString());
				}
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void getAppDetailInfo(final long appid, final HttpListener l) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					getAppDetailInfoCallBack(null, 0, l);

					String url = getApiUrl() + "s&id=" + appid;

					String result = mHttpClient.doGet(url);
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						getAppDetailInfoCallBack(null, 100, l);
						return;
					}

					JSONArray array = jsonObject.getJSONArray("b");
					String appinfo = array.getString(0);

					AppInfo item = new AppInfo();
					item.parseDetailInfo(appinfo);
					getAppDetailInfoCallBack(item, 100, l);
				} catch (Exception e) {
					e.printStackTrace();
					getAppDetailInfoCallBack(null, 100, l);
				}
			}
		});
	}

	private void getAppDetailInfoCallBack(final AppInfo item, final int progress, final HttpListener l) {
		if (l != null) {
			l.getAppDetailInfoCallBack(item, progress);
		}
	}

	/**
	 * Searches with the URL-encoded key. It returns null for a bad status or an empty result, and
	 * an empty list if anything throws. It reads the cache when offline but never writes to it.
	 */
	public ArrayList<BaseEntity> searchApp(String key, int pageIndex, int pageSize) {
		ArrayList<BaseEntity> list = null;
		try {
			String apiurl = "k&v=" + URLEncoder.encode(key, "utf-8") + "&pi=" + pageIndex + "&ps=" + pageSize;

			String url = getApiUrl() + apiurl;

			String result = mHttpClient.doGet(url);
			if (TextUtils.isEmpty(result)) {
				DbContent.ApiCache apiCache = DbContent.ApiCache.getItem(apiurl);
				result = new String(apiCache.data);

			}

			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject == null || jsonObject.getInt("a") != 1) {
				return null;
			}

			list = new ArrayList<BaseEntity>();
			JSONArray array = jsonObject.getJSONArray("b");
			int length = array.length();
			if (length == 0)
				return null;
			for (int i = 0; i < length; ++i) {
				BaseEntity item = new BaseEntity();
				item = item.parse(array.getString(i));

				if (item != null) {
					list.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<BaseEntity>();
		}

		return list;
	}

	/**
	 * Sends progress 0, then the result of getHotKeyListSync, which may be null, with progress
	 * 100.
	 */
	public void getHotKeyList(final HttpListener l, final int pi) {
		execute(new Runnable() {
			@Override
			public void run() {
				getHotKeyListCallBack(null, 0, l);
				ArrayList<HotWordInfo> list = getHotKeyListSync(pi);

				getHotKeyListCallBack(list, 100, l);
			}
		});
	}

	/**
	 * Fetches nine hot words for page pi. A reply with a bad status yields an empty list rather
	 * than null; null is returned only on an exception.
	 */
	public ArrayList<HotWordInfo> getHotKeyListSync(int pi) {
		try {
			boolean fromCache = false;
			String apiurl = "h&pi=" + 1 + "&ps=30";
			int radom = 0;
			// After the first search, r is a random 1 to 100; otherwise it is 0.
			if (SettingInfo.getInstance().firstSearch > 0) {
				radom = (int) (Math.random() * 100 + 1);
			}
			String url = getApiUrl() + "h&pi=" + pi + "&ps=9" + "&r=" + radom;

			String result = mHttpClient.doGet(url);
			JSONObject jsonObject = new JSONObject(result);
			ArrayList<HotWordInfo> list = new ArrayList<HotWordInfo>();

			if (jsonObject != null && jsonObject.getInt("a") == 1) {
				JSONArray array = jsonObject.getJSONArray("b");
				int length = array.length();
				for (int i = 0; i < length; ++i) {
					HotWordInfo item = new HotWordInfo();
					item.parse(array.getString(i));
					list.add(item);
				}
			}

			// Non-empty replies are cached under the fixed key "h&pi=1&ps=30" whatever pi was
			// requested; fromCache is never set in this method.
			if (!fromCache && list != null && list.size() > 0) {
				DbContent.ApiCache.addItem(apiurl, jsonObject.toString());
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private void getHotKeyListCallBack(final ArrayList<HotWordInfo> list, final int progress, final HttpListener l) {
		if (l != null) {
			l.getHotKeyListCallBack(list, progress);
		}
	}

	public void getOfflineMessageList(boolean ignoreIntervalTime) {
	}

	/**
	 * Posts user feedback as JSON and shows a toast with the outcome; no listener callback is
	 * made. Without a connection it only shows the offline toast.
	 */
	public void feedback(final String strOpinion, final String strContact, final HttpListener l) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					boolean bResult = false;

					if (NetworkStatus.getInstance().isConnected() == false) {
						App.getInstance().showToast(R.string.check_onnet_update);
						return;
					}

					String dataurl = "http://" + getServerUrl()[0] + "/nocache/api.aspx?iszip=1&m=f";

					JSONObject jsonObject = new JSONObject();
					// Free-text fields are Base64-encoded with flag 0 before being put into the
					// JSON.
					jsonObject.put("opinion", new String(Base64.encode(strOpinion.getBytes(), 0)));
					jsonObject.put("contact", new String(Base64.encode(strContact.getBytes(), 0)));
					jsonObject.put("ptype", Util.getDeviceName());
					jsonObject.put("vname", Util.getAppVersion());
					jsonObject.put("osversion", Util.getSdkVersion());
					jsonObject.put("channel", Util.getChannel());
					jsonObject.put("imei", Util.getIMEI());

					StringEntity stringEntity = new StringEntity(jsonObject.toString());
					String response = mHttpClient.doPost(dataurl, stringEntity);

					JSONObject rjsonObject = new JSONObject(response);
					if (rjsonObject != null && rjsonObject.getInt("a") == 1) {
						bResult = true;
					}

					if (bResult) {
						App.getInstance().showToast(R.string.feedback_commit_ok);
					} else {
						App.getInstance().showToast(R.string.feedback_commit_fail);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressWarnings("unused")
	private void feedbackCallBack(final int progress, final boolean bResult, final HttpListener l) {
		if (l != null) {
			l.feedbackCallBack(progress, bResult);
		}
	}

	/**
	 * Synchronous form of getRelevantAppInfo. It returns null for a bad status, an empty array or
	 * an exception, and otherwise the parsed apps.
	 */
	public ArrayList<BaseEntity> getRecommendRelevantAppInfo(long appid) {
		try {
			String url = getApiUrl() + "i&id=" + appid;

			String result = mHttpClient.doGet(url);
			JSONObject jsonObject = new JSONObject(result);
			ArrayList<BaseEntity> list = null;

			if (jsonObject != null && jsonObject.getInt("a") == 1) {
				list = new ArrayList<BaseEntity>();
				JSONArray array = jsonObject.getJSONArray("b");
				if (array.length() == 0)
					return null;

				for (int i = 0; i < array.length(); ++i) {
					AppInfo appInfo = new AppInfo();
					appInfo = appInfo.parse(array.getString(i));

					if (appInfo != null) {
						list.add(appInfo);
					}
				}
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends the highest stored screen-ad id with method "e". Each returned ad is stored and its
	 * image preloaded.
	 */
	public void getScreenAdInfo() {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					long adid = DbContent.ScreenAdInfo.getMaxAdId();
					String url = getApiUrl() + "e" + "&id=" + adid;

					String result = mHttpClient.doGet(url);
					JSONObject jsonObject = new JSONObject(result);

					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						return;
					}

					JSONArray array = jsonObject.getJSONArray("b");
					if (array.length() == 0)
						return;

					for (int i = 0; i < array.length(); ++i) {
						ScreenAdInfo item = new ScreenAdInfo();
						item = item.parse(array.getString(i));

						if (item != null) {
							DbContent.ScreenAdInfo.addItem(item);

							ImageLoader.getInstance().loadImage(item.adImageUrl, null,
									SettingInfo.getInstance().provinceTraffic);
						}
					}

					// Recorded only when the reply had "a" == 1 and at least one ad.
					SettingInfo.getInstance().lastGetScreenAdInfo = System.currentTimeMillis();
					SettingInfo.getInstance().save();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same flow as getScreenAdInfo against the second-ad table, except no fetch time is saved.
	 */
	public void getSecondAdInfo() {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					long adid = DbContent.SecondAdInfo.getMaxAdId();
					String url = getApiUrl() + "o" + "&id=" + adid;

					String result = mHttpClient.doGet(url);
					JSONObject jsonObject = new JSONObject(result);

					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						return;
					}

					JSONArray array = jsonObject.getJSONArray("b");
					if (array.length() == 0)
						return;

					for (int i = 0; i < array.length(); ++i) {
						ScreenAdInfo item = new ScreenAdInfo();
						item = item.parse(array.getString(i));

						if (item != null) {
							DbContent.SecondAdInfo.addItem(item);

							ImageLoader.getInstance().loadImage(item.adImageUrl, null,
									SettingInfo.getInstance().provinceTraffic);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches related apps with method "i". An empty array is reported as null at progress 100,
	 * the same as a failure.
	 */
	public void getRelevantAppInfo(final long appid, final HttpListener l) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					getRelevantAppInfoCallBack(null, 0, l);
					String url = getApiUrl() + "i&id=" + appid;

					String result = mHttpClient.doGet(url);
					JSONObject jsonObject = new JSONObject(result);
					ArrayList<BaseEntity> list = null;

					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						getRelevantAppInfoCallBack(null, 100, l);
						return;
					}

					list = new ArrayList<BaseEntity>();
					JSONArray array = jsonObject.getJSONArray("b");
					if (array.length() == 0) {
						getRelevantAppInfoCallBack(null, 100, l);
						return;
					}

					for (int i = 0; i < array.length(); ++i) {
						AppInfo appInfo = new AppInfo();
						appInfo = appInfo.parse(array.getString(i));

						if (appInfo != null) {
							list.add(appInfo);
						}
					}

					getRelevantAppInfoCallBack(list, 100, l);
				} catch (Exception e) {
					e.printStackTrace();
					getRelevantAppInfoCallBack(null, 100, l);
				}
			}
		});
	}

	private void getRelevantAppInfoCallBack(final ArrayList<BaseEntity> list, final int progress, final HttpListener l) {
		if (l != null) {
			l.getRelevantAppInfoCallBack(list, progress);
		}
	}

	public void getUserGroupID(final String imei) {
	}

	/**
	 * Posts a rating and comment with Base64-encoded text fields. It shows a toast with the result
	 * and reports progress 0 and then 100 with the success flag.
	 */
	public void Comment(final long appid, final int score, final String strNikeName, final String strTitle, final String strComment, final HttpListener l) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					boolean bResult = false;

					CommentCallBack(0, bResult, l);
					String url = getApiUrlWithNoCache() + "p";

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("appid", appid);
					jsonObject.put("score", score);
					jsonObject.put("nickname", new String(Base64.encode(strNikeName.getBytes(), 0)));
					jsonObject.put("title", new String(Base64.encode(strTitle.getBytes(), 0)));
					jsonObject.put("comment", new String(Base64.encode(strComment.getBytes(), 0)));
					jsonObject.put("ptype", Util.getDeviceName());
					jsonObject.put("vname", Util.getAppVersion());
					jsonObject.put("osversion", Util.getSdkVersion());
					jsonObject.put("channel", Util.getChannel());
					jsonObject.put("imei", Util.getIMEI());

					StringEntity stringEntity = new StringEntity(jsonObject.toString());
					String result = mHttpClient.doPost(url, stringEntity);

					JSONObject rjsonObject = new JSONObject(result);
					if (rjsonObject != null && rjsonObject.getInt("a") == 1) {
						bResult = true;
					}

					if (bResult) {
						App.getInstance().showToast(R.string.comment_commit_ok);
					} else {
						App.getInstance().showToast(R.string.comment_commit_fail);
					}

					CommentCallBack(100, bResult, l);
				} catch (Exception e) {
					e.printStackTrace();
					CommentCallBack(100, false, l);
				}
			}
		});
	}

	private void CommentCallBack(final int progress, final boolean bResult, final HttpListener l) {
		if (l != null) {
			l.CommentCallBack(progress, bResult);
		}
	}

	/**
	 * Loads a page of comments for app id from the no-cache host with method "g".
	 */
	public void getAppCommentInfo(final long id, final HttpListener l, final int pageindex, final int pagesize) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					getAppCommentInfoCallBack(null, 100, l);

					String url = getApiUrlWithNoCache() + "g&id=" + id + "&pi=" + pageindex + "&ps=" + pagesize;

					String result = mHttpClient.doGet(url);
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						getAppCommentInfoCallBack(null, 100, l);
						return;
					}

					JSONArray array = jsonObject.getJSONArray("b");
					AppInfo item = new AppInfo();
					// The whole response string, not just "b", is handed to the parser.
					item.parseCommentInfo(result);

					// Progress is 100 when the first element of "b" is non-null and 0 otherwise,
					// which lets a listener tell an empty page from a filled one.
					getAppCommentInfoCallBack(item, !array.isNull(0) ? 100 : 0, l);
				} catch (Exception e) {
					e.printStackTrace();
					getAppCommentInfoCallBack(null, 100, l);
				}
			}
		});
	}

	private void getAppCommentInfoCallBack(final AppInfo item, final int progress, final HttpListener l) {
		if (l != null) {
			l.getAppCommentInfoCallBack(item, progress);
		}
	}

	public void getAppCourseList(final long appId, final HttpListener l) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					getAppCourseListCallBack(null, 0, l);
					String url = getApiUrl() + "j&id=" + appId;

					String result = mHttpClient.doGet(url);
					JSONObject jsonObject = new JSONObject(result);

					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						getAppCourseListCallBack(null, 100, l);
						return;
					}

					JSONArray array = jsonObject.getJSONArray("b");
					ArrayList<CourseInfo> list = new ArrayList<CourseInfo>();
					for (int i = 0; i < array.length(); ++i) {
						CourseInfo item = new CourseInfo();
						item = item.parse(array.getString(i));
						if (item != null) {
							list.add(item);
						}
					}

					getAppCourseListCallBack(list, 100, l);
				} catch (Exception e) {
					e.printStackTrace();
					getAppCourseListCallBack(null, 100, l);
				}
			}
		});
	}

	private void getAppCourseListCallBack(final ArrayList<CourseInfo> list, final int progress, final HttpListener l) {
		if (l != null) {
			l.getAppCourseListCallBack(list, progress);
		}
	}

	/**
	 * Queued under a fixed key, so each new lookup cancels the previous one, whether it is still
	 * waiting or already running, e.g. typing "ab" then "abc" leaves only the "abc" request to
	 * finish normally.
	 */
	public void getAutoCompleteSearchKey(final String searchKey, final HttpListener l) {
		execute("getAutoCompleteSearchKey", new Runnable() {
			@Override
			public void run() {
				try {
					getAutoCompleteSearchKeyCallBack(null, 0, l);
					String url = getApiUrl() + "a&w=" + URLEncoder.encode(searchKey, "utf-8");

					String result = mHttpClient.doGet(url);
					JSONObject jsonObject = new JSONObject(result);

					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						getAutoCompleteSearchKeyCallBack(null, 100, l);
						return;
					}

					JSONArray array = jsonObject.getJSONArray("b");
					ArrayList<String> list = new ArrayList<String>();
					for (int i = 0; i < array.length(); ++i) {
						list.add(array.getString(i));
					}

					getAutoCompleteSearchKeyCallBack(list, 100, l);
				} catch (Exception e) {
					e.printStackTrace();
					getAutoCompleteSearchKeyCallBack(null, 100, l);
				}
			}

			@Override
			protected void finalize() throws Throwable {
				super.finalize();
			}
		});
	}

	private void getAutoCompleteSearchKeyCallBack(final ArrayList<String> list, final int progress, final HttpListener l) {
		if (l != null) {
			l.getAutoCompleteSearchKeyCallBack(list, progress);
		}
	}

	/**
	 * Downloads a replacement server list. It is stored only when it splits into at least six
	 * comma-separated entries, which keeps the indexes used by getServerUrl and getUploadLogUrl
	 * populated.
	 */
	public void getBackupUrl() {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					String url = "http://mirror.example";
					String result = mHttpClient.doGet(url);
					if (TextUtils.isEmpty(result) == false) {
						String[] urls = result.split(",");
						if (urls.length >= 6) {
							SettingInfo.getInstance().serverUrl = result;
							SettingInfo.getInstance().save();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same one-hour cache gate and flow as getHomePageInfo, using "l&id=92&tid=4" and the stored
	 * book URLs.
	 */
	public void getBookUrlList(final HttpListener l) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					long timeElapse = System.currentTimeMillis() - SettingInfo.getInstance().lastCheckBoolUrl;
					if (TextUtils.isEmpty(SettingInfo.getInstance().getBookUrl()) == false && timeElapse < 60 * 60
							* 1000) {
						return;
					}

					getBookUrlListCallBack(null, 0, l);
					String url = getApiUrl() + "l&id=92&tid=4";

					String result = mHttpClient.doGet(url);
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject == null || jsonObject.getInt("a") != 1) {
						getBookUrlListCallBack(null, 100, l);
						return;
					}

					ArrayList<BookUrlInfo> list = new ArrayList<BookUrlInfo>();
					JSONArray array = jsonObject.getJSONArray("b");
					int length = array.length();
					for (int i = 0; i < length; ++i) {
						BookUrlInfo item = new BookUrlInfo();
						item.parse(array.getString(i));
						list.add(item);
					}

					SettingInfo.getInstance().lastCheckBoolUrl = System.currentTimeMillis();
					SettingInfo.getInstance().save();

					if (length > 0) {
						SettingInfo.getInstance().setBookUrls(array);
						SettingInfo.getInstance().save();
					}

					getBookUrlListCallBack(list, 100, l);
				} catch (Exception e) {
					e.printStackTrace();
					getBookUrlListCallBack(null, 100, l);
				}
			}
		});
	}

	private void getBookUrlListCallBack(final ArrayList<BookUrlInfo> list, final int progress, final HttpListener l) {
		if (l != null) {
			l.getBookUrlListCallBack(list, progress);
		}
	}

	/**
	 * Unkeyed tasks are never cancelled by later ones.
	 */
	private void execute(Runnable runnable) {
		execute(null, runnable);
	}

	/**
	 * Submits to the single worker and, for a non-empty key, cancels the previous future under
	 * that key with interruption before storing the new one. Submission comes first, so the new
	 * task is already queued when the old one is cancelled. Nothing runs if the pool is null.
	 */
	private void execute(String key, Runnable runnable) {
		try {
			if (mThreadPool != null) {
				Future<?> task = mThreadPool.submit(runnable);
				if (TextUtils.isEmpty(key) == false) {
					// cancel the previous task registered under the same key
					if (mTasks.containsKey(key)) {
						mTasks.get(key).cancel(true);
					}

					mTasks.put(key, task);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
