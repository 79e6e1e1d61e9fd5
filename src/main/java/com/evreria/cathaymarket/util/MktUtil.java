/*
 * Static helpers for the market client: reading and decrypting index streams, resumable downloads
 * with progress callbacks, CRC-16 checksums, Wi-Fi and telephony queries, upload payloads,
 * screen-relative scaling and APK sorting. The screen-scaling helpers depend on shared state: an
 * activity set through setmActivity, held weakly in a static field. download and the CRC methods
 * work on caller-supplied streams and buffers. Most Wi-Fi helpers return null when Wi-Fi is off
 * instead of throwing.
 */
package com.evreria.cathaymarket.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.service.cmd.IAsynDownload;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.service.smb.MyJSONObject;
import com.evreria.cathaymarket.ui.AccessPoint;
import com.evreria.ead.XOREncryption;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 此类是一项工具类
 */
public final class MktUtil {
	/**
	 * Held weakly so the utility never keeps an activity alive; get() returns null once it is
	 * collected or before setmActivity is called.
	 */
	private static WeakReference<Activity> mActivity;

	/**
	 * 
	 * 取得所有輸入的資料
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		byte[] bytes = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int length;
		// Stops on a read of 0 or -1 (end of stream); the stream is closed here, so callers must
		// not reuse it.
		while ((length = is.read(bytes)) > 0) {
			baos.write(bytes, 0, length);
		}
		is.close();
		return baos.toByteArray();
	}

	/**
	 * 將DATA解密並回傳JSONObject 首先使用XOR解開它 再將bytes數組的東西轉換到String
	 * 
	 * @param is
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	public static MyJSONObject parseIndex(InputStream is) throws JSONException,
			IOException {
		byte[] data = MktUtil.readAll(is);
		MyJSONObject first_step_json = null;
		// An empty stream yields null rather than an empty object.
		if (data != null && data.length > 0) {
			XOREncryption xor = new XOREncryption();
			// Decrypts the array in place; the String is then built with the platform default
			// charset.
			xor.decrypt(data);
			String text = new String(data);
			first_step_json = new MyJSONObject(text);
		}
		return first_step_json;
	}

	public static boolean download(InputStream in, RandomAccessFile out, IAsynDownload<?> cmd) {
		try {
			BufferedInputStream bis = new BufferedInputStream(in);

			byte[] buffer = new byte[1024];

			int length;
			int value = 0;
			int old = 0;
			int filesize = cmd.getFileSize();

			// 从已下载的长度处续传
			long skip_size = out.length();
			long count = skip_size;
			long remaining = count;
			while (remaining > 0) {
				long skipped = bis.skip(remaining);
				// skip may return 0 without reaching the end, so one byte is read to tell a stall
				// from end of stream.
				if (skipped <= 0) {
					if (bis.read() < 0)
						throw new IOException("stream ended before resume offset");
					skipped = 1;
				}
				remaining -= skipped;
			}
			// Moves the file pointer past the existing data so new bytes append; the offset is
			// narrowed to int.
			out.skipBytes((int) count);

			while ((length = bis.read(buffer)) > 0 && !Thread.currentThread().isInterrupted()) {
				out.write(buffer, 0, length);

				count += length;
				// Percent of the total, e.g. 512000 of 1024000 bytes gives 50; a callback fires
				// only when it rises by at least one point.
				value = (int) (count * 100 / (float) (filesize));

				if (cmd != null && value - old >= 1) {
					cmd.onPublishProgress(value);
					old = value;
				}
			}
			bis.close();
			out.close();
			// An interrupt leaves a partial file and returns false; it can be resumed later from
			// its length.
			return !Thread.currentThread().isInterrupted();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * MSB-first CRC-16 with polynomial 0x8005 and initial value 0; each byte is shifted into the
	 * high half before eight shift-and-xor steps.
	 */
	public static short crc16(byte[] buffer) {
		short crc = 0;
		for (short i = 0; i < buffer.length; i++) {
			crc ^= (buffer[i] << 8);
			for (byte j = 8; j > 0; j--)
				if ((crc & 0x8000) != 0)
					crc = (short) ((crc << 1) ^ 0x8005);
				else
					crc = (short) (crc << 1);
		}
		crc &= 0xffff;
		return crc;
	}

	public static short crc16(IoBuffer buffer) {
		short ret = 0;
		// Checksums only the remaining bytes; an empty buffer gives 0.
		if (buffer.remaining() > 0) {
			int pos = buffer.position();
			byte[] fb = new byte[buffer.remaining()];
			buffer.get(fb);
			ret = MktUtil.crc16(fb);
			// Restores the position so the caller can still read the same bytes.
			buffer.position(pos);
		}
		return ret;
	}

	public static short encode(byte[] buffer, short poly) {
		short crc = 0;
		for (byte b : buffer) {
			crc ^= (b << 8);
			for (int j = 8; j > 0; j--)
				crc = (short) ((crc << 1) ^ poly);
		}
		return crc;
	}

	/**
	 * 得到设备ID
	 */
	public static String getMobileDevID() {
		TelephonyManager tm = (TelephonyManager) MktApp.instance().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * 
	 * 建立完整的文件名
	 * 
	 * @param appName
	 * @param appversion
	 * @param backup
	 * @return
	 */
	public static String genFileName(String appName, int appversion, String backup) {
		// e.g. ("app", 3, "apk") gives "app3.apk"; a null name becomes "null".
		return new StringBuilder(String.valueOf(appName)).append(appversion).append(".").append(backup).toString();
	}

	public static String getSimInfor(Context mContext) {

		TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telManager.getSimOperator();
	}

	public static boolean isConnectCloud() {

		return true;
	}

	/**
	 * 获取当前的ssid
	 * 
	 * @param context
	 * @return
	 */
	public static String getCurrentSSID(Context context) {
		WifiInfo wifiinfo = getCurrentWifiInfo(context);
		// Null when Wi-Fi is disabled or no service is found.
		return wifiinfo == null ? null : wifiinfo.getSSID();
	}

	public static WifiInfo getCurrentWifiInfo(Context context) {
		WifiInfo wifiinfo = null;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null && wm.isWifiEnabled()) {
			wifiinfo = wm.getConnectionInfo();
		}
		return wifiinfo;
	}

	public static List<ScanResult> getScanResults(Context context) {
		List<ScanResult> scans = null;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null && wm.isWifiEnabled()) {
			// startScan returns before the scan completes, so the list may hold earlier results.
			wm.startScan();
			scans = wm.getScanResults();
		}
		return scans;
	}

	/**
	 * 均衡指示热点的BSSID：与热点相同，但首字节置上本地管理位(0x02)，返回不分大小写的正则
	 */
	public static String genBalanceIndicatorBSSID(String bssid) {
		if (bssid == null) {
			// "(?!)" is a regex that matches nothing.
			return "(?!)"; // 未连接AP时无BSSID：不匹配任何地址
		}
		int mac0 = Integer.parseInt(bssid.substring(0, 2), 16) | 0x02;
		return "(?i)" + String.format("%02x", mac0) + bssid.substring(2);
	}

	public static void connectAp(Context context, AccessPoint apresult) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiConfiguration wc = new WifiConfiguration();
			wc.allowedAuthAlgorithms.clear();
			wc.allowedAuthAlgorithms.clear();
			wc.allowedGroupCiphers.clear();
			wc.allowedKeyManagement.clear();
			wc.allowedPairwiseCiphers.clear();
			wc.allowedProtocols.clear();

			// Android expects ASCII SSIDs wrapped in double quotes, which is also how saved
			// configs are compared below.
			wc.SSID = "\"" + apresult.getSsid() + "\"";
			List<WifiConfiguration> wcfgs = wm.getConfiguredNetworks();
			WifiConfiguration temp = null;
			for (WifiConfiguration wcfg : wcfgs) {
				if (wcfg.SSID.equals("\"" + apresult.getSsid() + "\"")) {
					temp = wcfg;
					break;
				}
			}
			// 先移除同名的旧配置
			if (temp != null)
				wm.removeNetwork(temp.networkId);
			// Configured as an open network with no key management.
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			int wcgID = wm.addNetwork(wc);
			// Passing true disables the other saved networks so the device joins this one.
			wm.enableNetwork(wcgID, true);
		}
	}

	public static RequestParams genUploadLog(List<CathayTableApkInfo> actions) throws JSONException {

		JSONObject json = new JSONObject();
		json.put(MktJsonConst.PHONE_MIEI, PreferenceSetting.instance().getImei(MktApp.instance()));
		json.put(MktJsonConst.MOBILEMODEL, Build.MODEL);
		json.put(MktJsonConst.MOBILEBRAND, Build.BRAND);
		json.put(MktJsonConst.MOBILEIMSI, PreferenceSetting.instance().getImsi(MktApp.instance()));
		json.put(MktJsonConst.STORE_PHONE_NUMBER, PreferenceSetting.instance().getClerkCellPhone(MktApp.instance()));
		JSONArray arrays = new JSONArray();
		for (CathayTableApkInfo apkInfo : actions) {
			arrays.put(apkInfo.toJSONObject());
		}
		json.put(MktJsonConst.APPINFO, arrays);
		RequestParams params = new RequestParams();
		// The whole JSON payload (device IDs plus one object per APK record) goes as a string in
		// one form field.
		params.put("responseDate", json.toString());
		return params;
	}

	/**
	 * 获取屏幕的尺寸信息
	 * 
	 * @param activity
	 * @return
	 */
	public static DisplayMetrics getDMObject(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * 以720像素宽为基准，换算成当前屏幕上的宽度
	 * 
	 * @param
	 * @return
	 */
	public static float getRateWidth(float nowWidth) {
		// Needs setmActivity to have been called with a live activity. e.g. 100 on a
		// 1080-pixel-wide screen gives 150.
		int nowScreenWidth = getDMObject(mActivity.get()).widthPixels;
		return (nowScreenWidth * nowWidth) / 720;
	}

	public static Bitmap getScreenScaleBitmap(Bitmap appIcon) {
		// 定义图片的宽和高
		int appIconWidth = appIcon.getWidth();
		int appIconHeight = appIcon.getHeight();
		// 屏幕的宽，高
		int nowScreenWith = getDMObject(mActivity.get()).widthPixels;
		int nowScreenHeight = getDMObject(mActivity.get()).heightPixels;
		// 图标统一按96x96来换算
		if (!(appIconHeight == 96 && appIconWidth == 96)) {
			appIconHeight = 96;
			appIconWidth = 96;
		}
		float scaleWidth = (float) (appIconWidth * nowScreenWith) / 720;
		// Width scales against 720 and height against 1280, so a 1080x1920 screen gives a 144x144
		// bitmap.
		float scaleHeight = (float) (appIconHeight * nowScreenHeight) / 1280;
		Bitmap bitmap = Bitmap.createScaledBitmap(appIcon, (int) scaleWidth, (int) scaleHeight, false);
		return bitmap;
	}

	/**
	 * 判断是否插入了手机的sim卡
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSimCard(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int sim = tm.getSimState();// 得到sim卡的状态
		// SIM_STATE_ABSENT is 1; any other state, including unknown, counts as a card being
		// present.
		boolean result = sim == 1 ? false : true;
		return result;
	}

	/**
	 * 截屏并保存为分享用的图片
	 */
	public static void printScreen(View v) {
		View dView = v.getRootView();
		// The root view's drawing cache gives a bitmap of the whole window.
		dView.setDrawingCacheEnabled(true);
		dView.buildDrawingCache();
		Bitmap bmp = dView.getDrawingCache();
		if (bmp != null) {
			try {
				// 删除旧的截图文件
				File shareFile = new File(MktConst.instance().CACHE_IMG_DIR, MktConst.instance().SHARE_ABOUT_US_IMAGE);
				if (shareFile != null && shareFile.exists()) {
					// The previous image is deleted so the PNG written below replaces it.
					shareFile.delete();
				}
				FileOutputStream fos = null;
				fos = new FileOutputStream(shareFile);
				try {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} finally {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按照indexs从大到小排列apk
	 * 
	 * @param list
	 * @return
	 */
	public static List<Apk> getSortApkList(List<Apk> list) {
		Apk[] array = new Apk[list.size()];
		array = list.toArray(array);
		int n = array.length;
		// Bubble sort in descending indexs; the strict comparison keeps equal items in their
		// original order.
		for (int i = 0; i < n - 1; i++) {
			for (int j = 0; j < n - i - 1; j++) {
				if (array[j].getIndexs() < array[j + 1].getIndexs()) {
					Apk temp = array[j];
					array[j] = array[j + 1];
					array[j + 1] = temp;
				}
			}
		}
		// The caller's list is rewritten in place and that same list is returned.
		list.clear();
		for (Apk p : array) {
			list.add(p);
		}
		return list;
	}

	public static void setmActivity(Activity act) {
		mActivity = new WeakReference<Activity>(act);
	}

	private MktUtil() {
	}

	public static String getFormatShuzi(int statsize) {

		DecimalFormat df = new DecimalFormat("###0.00");
		// Bytes to megabytes with two decimals, e.g. 1572864 gives "1.50"; separators follow the
		// default locale.
		String str = df.format((double) statsize / (1024 * 1024));
		return str;
	}

}
