/*
 * Background worker for market events, run one intent at a time on the IntentService thread and
 * keyed by the extra "action". An installed package is checked against the local APK table by
 * package name and version code. A matching install is recorded and logs are uploaded. A lottery
 * may open, and a verification request goes to the router link through MktService. A local
 * broadcast then announces the package. The chosen sales number is kept in a static field between
 * intents and passed to the lottery screen.
 */
package com.evreria.cathaymarket.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.service.cmd.CmdCommSendCodec;
import com.evreria.cathaymarket.service.cmd.CmdServiceCommTask;
import com.evreria.cathaymarket.service.comm.codec.CodecRequestVerify;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.service.online.CmdHttpUploadLog;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.ui.ActivityLottery;
import com.evreria.cathaymarket.util.Crc32Util;
import com.evreria.cathaymarket.util.NetworkStatus;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class MktCommonService extends IntentService {
	public static final String ACTION_BOOT_COMPLETE = "a";
	public static final String ACTION_APK_ADDED = "b";
	public static final String ACTION_CONNECTIVITY = "c";
	public static final String ACTION_START_UPLOAD_LOG = "d";
	public static final String ACTION_CHECK_APP_UPDATE = "e";
	public static final String ACTION_APK_REMOVED = "f";
	public static final String ACTION_START = "g";
	public static final String ACTION_SALES_SELECT = "h";

	public static final String KEY_SALES_SELECTNUM = "h.key.sales.num";

	/**
	 * Static, so it lasts only as long as the process; it starts as "1" and becomes null if an
	 * ACTION_SALES_SELECT intent lacks the extra.
	 */
	private static String mSalesNum = "1";

	public static void actionCommonService(Context context, String action) {
		actionCommonService(context, action, null);
	}

	public static void actionCommonService(Context context, String action,
			Bundle bundle) {
		Intent sIntent = actionCommonServiceIntent(context, action, bundle);
		context.startService(sIntent);
	}

	public static Intent actionCommonServiceIntent(Context context,
			String action, Bundle bundle) {
		Intent sIntent = new Intent(context, MktCommonService.class);
		// Bundle extras are merged after this, so a bundle key named "action" would replace the
		// chosen action.
		sIntent.putExtra("action", action);

		if (bundle != null) {
			sIntent.putExtras(bundle);
		}

		return sIntent;
	}

	public static Intent pendingCommonService(Context context, String action) {
		return pendingCommonService(context, action, null);
	}

	public static Intent pendingCommonService(Context context, String action,
			Bundle bundle) {
		// Builds the same intent as actionCommonServiceIntent but does not start it.
		Intent sIntent = new Intent(context, MktCommonService.class);
		sIntent.putExtra("action", action);

		if (bundle != null) {
			sIntent.putExtras(bundle);
		}

		return sIntent;
	}

	public MktCommonService() {
		super("MktCommonService");
	}

	public static void postAppInstalled(String pkg) {
		Context sContext = MktApp.instance().getApplicationContext();
		final PackageManager packageManager = sContext.getPackageManager();
		try {
			final PackageInfo pi = packageManager.getPackageInfo(pkg,
					PackageManager.GET_META_DATA);

			// The CRC of the installed APK is compared below with the one stored for the matching
			// table row.
			int crc = Crc32Util.getApkFileSFCrc32(pi.applicationInfo.sourceDir);
			CathayTableApkInfo example = new CathayTableApkInfo();
			example.setPackageName(pi.packageName);
			example.setVersioncode(pi.versionCode);
			List<CathayTableApkInfo> apks = MktDBMgr.instance()
					.qbe(example);
			// Only the first row matching both package name and version code is used; with no
			// match, nothing is recorded and only the broadcast is sent.
			if (apks != null && apks.size() > 0) {
				CathayTableApkInfo apk = apks.get(0);
				// Without the USB link, an install is recorded only when the CRC matches the
				// stored one. With the USB link alive, logs are uploaded and nothing is recorded.
				if (!MktServer.getInstance().isUSBAlive) {
					if (apk.getCrc32() == crc) {
						apk.setInstallTime(new Date());
						apk.setCellphone(PreferenceSetting.instance()
								.getClerkCellPhone(MktApp.instance()));
						MktDBMgr.instance().createOrUpdate(
								apk);
						uploadLog();
						startLotteryEveryLuckyCount(sContext);

						// request verification after installing an app from the market
						CmdServiceCommTask csct = new CmdServiceCommTask();
						CmdCommSendCodec ccsc = new CmdCommSendCodec();
						ccsc.setCodec(new CodecRequestVerify());
						csct.setCmd(ccsc);
						
						MktApp.instance().execute(csct);
					}
				} else {
					uploadLog();
				}

			}

			// Sent for every package found by the package manager, whether or not it was in the
			// table. An exception earlier in the try, such as an unknown package, skips it.
			Intent intent = new Intent("market.action.pkg.added");
			intent.putExtra("market.key.pkg.name", pi.packageName);
			intent.putExtra("market.key.pkg.vercode", pi.versionCode);

			LocalBroadcastManager.getInstance(MktApp.instance())
					.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 每从商城安装满luckyDrawCount个应用，启动一次抽奖
	 */
	private static void startLotteryEveryLuckyCount(Context context) {
		// The stored count is reduced modulo luckyCount after each install. For example, a stored
		// 2 with luckyCount 3 gives installs 3, stores 0 and opens the lottery. A luckyCount of 0
		// throws ArithmeticException here, which the caller's catch absorbs.
		int installs = PreferenceSetting.instance().getInstallCount(context) + 1;
		int luckyCount = PreferenceSetting.instance().getLuckDrawCount(context);
		PreferenceSetting.instance().setInstallCount(context, installs % luckyCount);
		if (installs >= luckyCount) {
			// FLAG_ACTIVITY_NEW_TASK is needed because the context is not an activity.
			context.startActivity(new Intent(context, ActivityLottery.class).putExtra(KEY_SALES_SELECTNUM, mSalesNum)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	public static void uploadLog() {
		try {
			// Already-uploaded entries are deleted before a new upload starts. A failed delete is
			// only printed, and the uploads still run.
			MktDBMgr.instance().deleteUploadedLog();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		if (NetworkStatus.getInstance().isConnected()) {
			new CmdHttpUploadLog().execute(MktHttpClient.instance());
		}
		// The SMB upload runs even without a connection for HTTP.
		MktSmbMgr.instance().uploadLog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getStringExtra("action");

			if (ACTION_BOOT_COMPLETE.equals(action)) {
			} else if (ACTION_APK_ADDED.equals(action)) {
				String pkg = intent.getStringExtra("pkg");
				postAppInstalled(pkg);
				// Writes the text of MktServer.debug_log through saveFile after each install is
				// handled.
				MktServer.getInstance().saveFile(
						MktServer.debug_log.toString());

			} else if (ACTION_CONNECTIVITY.equals(action)) {

				uploadLog();

			} else if (ACTION_START_UPLOAD_LOG.equals(action)) {

				uploadLog();

			} else if (ACTION_CHECK_APP_UPDATE.equals(action)) {
			} else if (ACTION_APK_REMOVED.equals(action)) {
			} else if (ACTION_START.equals(action)) {
			} else if (ACTION_SALES_SELECT.equals(action)){
				// Only stores the number for the next lottery launch; the empty branches above
				// ignore their actions.
				mSalesNum = intent.getStringExtra(KEY_SALES_SELECTNUM);
				
				return;
			}
		}
	}
	
}
