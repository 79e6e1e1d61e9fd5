/*
 * Uploads stored statistics in the background. doInBackground builds one header of device and app
 * fields, each passed through StatisticsUtil.format and followed by an underscore, and closes it
 * with a vertical bar. For groups 3, 1, 4, 5 and 2 in that order, it prepends the header to that
 * group's stored log text, sends it through HttpController and pauses three seconds.
 */
package com.main.apps.log;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.main.apps.App;
import com.main.apps.database.DbContent;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.HttpController;
import com.main.apps.net.NetworkStatus;
import com.main.apps.util.Crc32Util;
import com.main.apps.util.Util;

public class UploadLogTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... params) {
		try {

			String strTime = String.valueOf(System.currentTimeMillis());
			StringBuffer logs = new StringBuffer();

			// The same timestamp that opens the header is passed as the second argument when the
			// IMEI is encrypted below.
			append(logs, strTime);
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			append(logs, Util.getTMobileName());
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			int netWorkState = NetworkStatus.getInstance().getNetWorkState();
			append(logs, netWorkState);
			logs.append(StatisticsUtil.LOG_SPLITE_1);

			// imei 加密
			append(logs, Util.encryptString(Util.getIMEI(), strTime));
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			// 渠道号
			append(logs, Util.getChannel());
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			// 手机型号
			String model = Util.getDeviceName();

			append(logs, model);
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			append(logs, Util.getAppVersionCode());
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			append(logs, Util.getSdkVersion());
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			// crc32
			String crc32 = Crc32Util.getApkFileSFCrc32(App.getInstance()
					.getApplicationInfo().sourceDir);
			append(logs, crc32);
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			append(logs, Util.getAppVersion());
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			append(logs, SettingInfo.getInstance().lbsprovince);
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			append(logs, SettingInfo.getInstance().lbscity);
			logs.append(StatisticsUtil.LOG_SPLITE_1);
			// 分隔主要数据与log
			logs.append(StatisticsUtil.LOG_SPLITE_3);

			// Worked case: group 3 with no stored logs and cppa false is still sent, carrying only
			// the header. Any other empty group is skipped.
			int[] types = { 3, 1, 4, 5, 2 };

			for (int type : types) {
				String strLog = DbContent.Statistics.getLogs(type);
				// skip empty logs, except type 3 while cppa is off
				if (TextUtils.isEmpty(strLog)
						&& (type != 3 || (type == 3 && SettingInfo
								.getInstance().cppa))) {
					continue;
				}

				strLog = new StringBuilder().append(logs.toString())
						.append(strLog).toString();
				// An exception from the upload reaches the outer catch, so the remaining groups
				// are not sent in this run.
				HttpController.getInstance().uploadStatistics(type, strLog);
				try {
					Thread.sleep(3000);
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	/**
	 * Each value goes through format, so a separator inside a value cannot shift the header's
	 * fields.
	 */
	private StringBuffer append(StringBuffer buffer, String content) {
		return buffer.append(StatisticsUtil.format(content));
	}

	/**
	 * int fields such as the network state are turned into text before the same formatting.
	 */
	private StringBuffer append(StringBuffer buffer, int content) {
		return append(buffer, String.valueOf(content));
	}

}
