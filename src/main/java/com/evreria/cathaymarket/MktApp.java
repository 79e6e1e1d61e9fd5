/*
 * Application subclass that the rest of the app reaches through the static instance(), which
 * onCreate points at the running application. It keeps a list of started activities so they can be
 * finished together, and it owns the login progress dialog. It binds MktService so IServiceCmd
 * objects can run on it, while IAppCmd objects posted through sendMsg run on the main thread.
 * onCreate checks the database file version, caches device identifiers in preferences, schedules
 * two repeating alarms and registers a local receiver; exitAppException unregisters that receiver
 * and ends the process.
 */
package com.evreria.cathaymarket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evreria.cathaymarket.actionrecord.UserActionRecord;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.service.MktCommonService;
import com.evreria.cathaymarket.service.MktService;
import com.evreria.cathaymarket.service.cmd.IAppCmd;
import com.evreria.cathaymarket.service.cmd.ICmd;
import com.evreria.cathaymarket.service.cmd.IExecutable;
import com.evreria.cathaymarket.service.cmd.IServiceCmd;
import com.evreria.cathaymarket.service.database.MktDatabaseHelper;
import com.evreria.cathaymarket.util.EnumOnlineMode;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.NetworkStatus;
import com.evreria.cathaymarket.util.PreferenceSetting;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Application类的扩展类
 * 
 */
@SuppressLint("SimpleDateFormat")
public class MktApp extends Application implements IExecutable<MktApp> {
	/**
	 * 全局窗口，便于进行全盘控制
	 */
	private static MktApp mInstance = null;

	/**
	 * 取得类对象
	 * 
	 * @return
	 */
	public static MktApp instance() {
		// Before onCreate has assigned mInstance, this builds a separate instance that the system
		// did not create; after that, every caller gets the running application.
		if (null == mInstance) {
			mInstance = new MktApp();
		}
		return mInstance;
	}

	/**
	 * Activity容器，便于集中管理
	 */
	private final List<Activity> activityList = new LinkedList<Activity>();

	/**
	 * 添加到activity集合里
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		// Activities are only appended here; removeActivity is the only shown way to take one out,
		// and adding the same activity twice stores it twice.
		activityList.add(activity);
	}

	/**
	 * 在指定位置显示提示信息
	 * 
	 * @param strId
	 */
	public void anyToast(int showPosition, int strId) {
		Toast topToast = Toast.makeText(this,
				getResources().getString(strId), Toast.LENGTH_LONG);
		// Offsets the toast 100 px vertically from the given gravity, with no horizontal offset.
		topToast.setGravity(showPosition, 0, 100);
		topToast.show();
	}

	private Intent intent;

	/**
	 * 绑定服务，可以得到Binder对象
	 */
	public void bindService() {
		/* 如果已经绑定过服务，先解除绑定 */
		if (null != intent && null != mConnection) {
			// Unbinds the earlier connection first so mConnection is not bound twice; a non-null
			// intent doubles as the bound flag.
			unbindService(mConnection);
			intent = null;
		}

		intent = new Intent(this, MktService.class);
		// BIND_AUTO_CREATE starts MktService if needed, but mExecutor is set only later, when
		// onServiceConnected runs.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 检测App更新信息
	 */
	private void checkAppUpdate() {
		if (!NetworkStatus.getInstance().isConnected()) {
			return;
		}
	}

	/**
	 * 数据库版本不符时，将旧数据库文件改名
	 */
	private void checkDBVersion() {
		try {
			File dbFile = new File(MktDatabaseHelper.DATABASE_FILE);
			if (dbFile.exists()) {
				SQLiteDatabase db = getApplicationContext()
						.openOrCreateDatabase(MktDatabaseHelper.DATABASE_FILE,
								Context.MODE_PRIVATE, null);
				// A stored database whose version is not 2 is renamed to its path followed by the
				// current epoch-millisecond count, so the next open of DATABASE_FILE finds no file
				// there while the old data stays on disk.
				if (2 != db.getVersion()) {
					String newDBName = MktDatabaseHelper.DATABASE_FILE
							+ Long.toString(new Date().getTime());
					File newDBFile = new File(newDBName);
					dbFile.renameTo(newDBFile);
				}
				// The handle is closed after the rename; any failure is only printed and onCreate
				// carries on.
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 结束除指定类型以外的所有活动；类型为null时全部结束
	 * 
	 */
	public void clearAllActivity(Class<?> clas) {
		for (Activity activity : activityList) {
			// Classes are compared with ==, so only activities of exactly that class survive, not
			// subclasses; finished activities also stay in activityList.
			if (!(null != clas && activity.getClass() == clas)
					&& null != activity) {
				activity.finish();
			}
		}
	}

	@Override
	public boolean execute(ICmd<MktApp> cmd) {
		// The ICmd runs synchronously against this application, and its boolean is passed back.
		return cmd.execute(this);
	}

	public boolean execute(IServiceCmd cmd) {
		// Returns false for a null command and until the service has connected and set mExecutor.
		if (null == cmd || null == mExecutor) {
			return false;
		}
		return mExecutor.execute(cmd);
	}

	/**
	 * 异常退出：关闭PC服务，提交用户行为记录并结束进程
	 */
	public void exitAppException() {
		/* 强制关闭PC服务 */
		MktServer.getInstance().stopServer();
		// Before the process ends, a create action is recorded and the records for both 0 and 1
		// are committed.
		UserActionRecord.instance().addUserAction(0, "create", "pp助手");
		UserActionRecord.instance().commitToCloudApache(0);
		UserActionRecord.instance().commitToCloudApache(1);

		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(enumModeSpeedBroad);
		// All registered activities are finished before the process is killed.
		clearAllActivity(null);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public EnumOnlineMode getOnlineMode() {
		return mEom;
	}

	/**
	 * 关闭登录界面
	 */
	public void missLoginProgress() {
		if (null != mPd) {
			mPd.cancel();
			mPd = null;
		}
	}

	@Override
	public void onCreate() {
		// Assigning the singleton first makes instance() return this object in every step below,
		// including the crash handler set up next.
		mInstance = this;

		UserActionRecord.instance().addUserAction(0, "create", "pp助手");

		// 捕获程序崩溃日志
		MktCrashHandler.instance().init();

		// 检查数据库版本
		checkDBVersion();

		// 获取手机IMEI
		if (null == PreferenceSetting.instance().getImei(this)) {
			// The IMEI is read only when no value is stored yet, so later launches reuse the
			// cached preference.
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (null != tm) {
				String devId = tm.getDeviceId();
				PreferenceSetting.instance().setImei(this, devId);
			}
		}

		if (null == PreferenceSetting.instance().getImsi(this)) {
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (null != tm) {
				// Same caching rule as the IMEI, applied to the subscriber ID.
				String devId = tm.getSubscriberId();
				PreferenceSetting.instance().setImsi(this, devId);
			}
		}

		if (null == PreferenceSetting.instance().getMac(this)) {
			WifiManager wifiService = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			if (null != wifiService) {
				// The MAC is stored with all punctuation removed, so "0a:1b:2c:3d:4e:5f" becomes
				// "0a1b2c3d4e5f"; a null MAC leaves the preference unset, and it is tried again on
				// the next launch.
				if (null != wifiService.getConnectionInfo().getMacAddress()) {
					PreferenceSetting.instance().setMac(
							this,
							wifiService.getConnectionInfo().getMacAddress()
									.replaceAll("\\p{Punct}", ""));
				}
			}
		}

		/* 开启APP使用时间轮询计时 */
		uploadAppActiveTime(MktConst.instance().getSleepMillisecond());

		/* 开启上传统计日志任务 */
		setStatisticsAlarm();

		/* 检测App更新信息 */
		checkAppUpdate();

		MktCommonService.actionCommonService(getApplicationContext(), "g");

		// Both actions go to one receiver; because it is registered through LocalBroadcastManager,
		// only broadcasts sent inside this process reach it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("market.action.onlinemode.detected");
		filter.addAction("com.evreria.cathaymarket.action.safety.restart");
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(enumModeSpeedBroad, filter);
	}

	/**
	 * 注意：onTerminate系统将不会中断，因此不起作用
	 */
	@Override
	public void onTerminate() {
		/* 程序退出时，解除绑定服务(USB模式下从未绑定) */
		if (null != intent) {
			// intent is non-null only after bindService, so the unbind is skipped when the service
			// was never bound.
			unbindService(mConnection);
			stopService(intent);
		}
		mExecutor = null;
		super.onTerminate();
	}

	/**
	 * 结束并移除第一个指定类型的活动
	 * 
	 * @param c
	 */
	public void removeActivity(Class<?> c) {
		for (Activity ac : activityList) {
			// Finishes and removes the first activity of exactly class c, then stops; the break
			// ends the loop right after the list changes, so iteration never continues over the
			// modified list.
			if (null != ac && null != c && ac.getClass() == c) {
				ac.finish();
				activityList.remove(ac);
				break;
			}
		}
	}

	public void sendMsg(int what, int arg1, int arg2, Object obj) {
		// Messages go to the main-looper handler, so commands run on the UI thread whatever thread
		// calls this.
		mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}

	public void sendMsg(Object obj) {
		// Uses what 0; the handler acts only on IAppCmd objects.
		mHandler.obtainMessage(0, obj).sendToTarget();
	}

	public void setOnlineMode(EnumOnlineMode eom) {
		mEom = eom;
	}

	private static final String TAG = "pp助手";

	/**
	 * 设置定时的统计信息上传任务
	 */
	private void setStatisticsAlarm() {
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		/* 定时消息开始服务 */
		Intent alarmIntent = MktCommonService.pendingCommonService(this, "d");
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// setRepeating replaces the earlier alarm instead of adding a second one.
		PendingIntent pendIntent = PendingIntent.getService(this, 0,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		/*
		 * 20秒后第一次启动，之后按间隔重复；不唤醒设备
		 */
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 20000,
				MktConst.instance().LOG_UPLOAD_INTERVAL_MILLIS, pendIntent);
	}

	/**
	 * 显示登录进度
	 * 
	 * @param context
	 */
	public void showLoginProgress(Context context) {
		// missLoginProgress later cancels whatever dialog is stored in mPd here.
		mPd = ProgressDialog.show(context, null, getString(R.string.stand_by));
	}

	/**
	 * 
	 * @param context
	 * @param listener
	 *            注意，如果设置listener，必须要有dismissDialog
	 */
	public void showLoginProgress(Context context, int resId,
			DialogInterface.OnKeyListener listener) {
		// Dismissing the old dialog first keeps at most one progress dialog referenced by mPd in
		// this overload.
		if (null != mPd) {
			mPd.dismiss();
			mPd = null;
		}

		mPd = ProgressDialog.show(context, null, getString(resId));

		if (null != listener) {
			// 按下返回键时会有Cancel动作，消除
			mPd.setOnKeyListener(listener);
		}
	}

	/**
	 * 根据资源ID显示提示信息
	 * 
	 * @param strId
	 */
	public void toast(int strId) {
		toast(getResources().getString(strId));
	}

	/**
	 * 提示信息
	 * 
	 * @param obj
	 */
	public void toast(Object obj) {
		// obj must not be null, since toString is called on it; mInstance is the context for the
		// toast.
		Toast.makeText(mInstance, obj.toString(), Toast.LENGTH_LONG).show();
	}

	/**
	 * 定时上报使用信息
	 * 
	 * @param millisecond
	 *            拨测间隔 pp助手使用时间上传轮询
	 */
	public void uploadAppActiveTime(long millisecond) {
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent alarmIn = new Intent("com.evreria.cathaymarket.activce");

		PendingIntent pendIn = PendingIntent.getBroadcast(this, 0, alarmIn,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// An RTC trigger time of 0 lies in the past, so the first broadcast fires at once and then
		// repeats every millisecond interval; a later call with the same action replaces this
		// schedule.
		alarm.setRepeating(AlarmManager.RTC, 0, millisecond, pendIn);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message objects of any other type are dropped.
			if (msg.obj instanceof IAppCmd) {
				execute((ICmd<MktApp>) msg.obj);
			}
		}
	};

	/**
	 * 进度显示，防止出现复数
	 */
	private ProgressDialog mPd = null;

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects MktService to return its LocalBinder; from here on,
			// execute(IServiceCmd) forwards commands to the service.
			mExecutor = ((MktService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	private IExecutable<MktService> mExecutor = null;

	/**
	 * 极速模式开启
	 */
	private EnumOnlineMode mEom = EnumOnlineMode.NORMAL;

	/**
	 * 极速模式广播接收器：用于切换成极速模式或重启应用
	 */
	private final BroadcastReceiver enumModeSpeedBroad = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("market.action.onlinemode.detected".equals(action)) {
				// Once set to SPEED, the mode stays there until setOnlineMode changes it.
				mEom = EnumOnlineMode.SPEED;
			} else if ("com.evreria.cathaymarket.action.safety.restart".equals(action)) {
				// The restart looks up this package's launch intent and starts it if one is found,
				// then exits the process in every case.
				Intent intents = MktApp.instance().getPackageManager()
						.getLaunchIntentForPackage(MktApp.instance().getPackageName()); // 参数为打开应用的包名
				if (intents != null) {
					try {
						MktApp.instance().startActivity(intents);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				System.exit(0);
			}
		}

	};
}
