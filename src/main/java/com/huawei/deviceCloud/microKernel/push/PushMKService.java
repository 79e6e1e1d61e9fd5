/*
 * Acts as an Android Service shell whose lifecycle callbacks are passed on to a Service object
 * supplied by a plugin framework. Each callback calls getPushService, which starts the framework,
 * loads the "PushPlugin" plugin when it is not yet present and returns the first object registered
 * under "PushService", or null. When no delegate is found, onBind returns null and onStartCommand
 * still returns START_STICKY. onDestroy also schedules the app's launch activity for one second
 * later and then kills its own process.
 */
package com.huawei.deviceCloud.microKernel.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;

import java.util.ArrayList;

public class PushMKService extends Service {

	/**
	 * Reassigned on every getPushService call and read only inside that method.
	 */
	private MicroKernelFramework framework = null;

	@Override
	public void onCreate() {
		try {
			// The delegate is looked up again in every callback rather than cached; if the
			// returned object is not a Service, the cast throws ClassCastException, which the
			// catch below logs.
			Service pushService = (Service)getPushService();
			
			Log.d(PushReceiver.TAG, "on PushMkService onCreat");

			if (null != pushService){
				Log.d(PushReceiver.TAG,"call PushService onCreatee " +
						" and pushService.hashCode()" + pushService.hashCode());
				pushService.onCreate();	
			}
		} catch (Exception e) {
			Log.e(PushReceiver.TAG, "on PushMkService onCreate error " + e.toString(), e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		try {
			Service pushService = (Service)getPushService();
			
			Log.d(PushReceiver.TAG, "on PushMkService onBind");

			if (null != pushService){
				Log.d(PushReceiver.TAG,"call PushService onBind " +
						" and pushService.hashCode()" + pushService.hashCode());
				return pushService.onBind(intent);
			}
		} catch (Exception e) {
			Log.e(PushReceiver.TAG, "on PushMkService onBind error " + e.toString(), e);
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Service pushService = (Service)getPushService();
			
			Log.d(PushReceiver.TAG, "on PushMkService onStartCommand");

			// The system passes a null intent when it restarts a sticky service after its process
			// died; in that case nothing is forwarded and the sticky result below is returned.
			if (null != pushService && null != intent){
				Log.d(PushReceiver.TAG,"call PushService onStartCommand " +
						" and pushService.hashCode()" + pushService.hashCode());
				return pushService.onStartCommand(intent, flags, startId);
			}else if(null == pushService){
				Log.i(PushReceiver.TAG, "plugin pushservice is null");
			}else{
				Log.i(PushReceiver.TAG, "onStartCommand, intent is null " +
						",mybe restart service called by android system");
			}
		} catch (Exception e) {
			Log.e(PushReceiver.TAG, "on PushMkService onStartCommand error " + e.toString(), e);
		}
		// Also reached when forwarding is skipped or throws, so the system keeps restarting the
		// service even without a plugin delegate.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			Service pushService = (Service)getPushService();
			
			Log.d(PushReceiver.TAG, "on PushMkService onDestroy");

			if (null != pushService){
				Log.d(PushReceiver.TAG,"call PushService onDestroy " +
						" and pushService.hashCode()" + pushService.hashCode());
				pushService.onDestroy();	
			}
			
			// Null when the package has no launchable activity; then no alarm is set, but the
			// process is still killed below.
			Intent intentMain = hasActivity(this, getPackageName());
			if (null != intentMain)
			{
				// 一秒后重新启动应用的主界面
				intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// An RTC alarm at now plus 1000 ms does not wake the device, so if the device is
				// asleep it fires on the next wake. FLAG_UPDATE_CURRENT reuses any existing
				// pending intent with request code 0 and replaces its extras.
				am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
						PendingIntent.getActivity(this, 0, intentMain,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}

			Log.e(PushReceiver.TAG, "stopPushProcess,set alarm ");
			// Must come after the alarm is set, because nothing after this line runs; it ends the
			// whole process, including any other components running in it.
			Process.killProcess(Process.myPid());
		} catch (Exception e) {
			Log.e(PushReceiver.TAG, "on PushMkService onDestroy error " + e.toString(), e);
		}
	}

	/**
	 * Returns the package's launcher intent, or null when the package has none or the lookup
	 * throws.
	 */
	public static Intent hasActivity(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		Intent intent = null;
		try {
			intent = pm.getLaunchIntentForPackage(pkgName);
		} catch (Exception e) {
			Log.e(PushReceiver.TAG, e.toString());
		}
		return intent;
	}
	
	public Object getPushService(){
		try{
			//1、 start framework
			framework = MicroKernelFramework.getInstance(this);
			framework.start();
			Log.d(PushReceiver.TAG,"framework is running");
			
			//2、 load PushPlugin
			if(null == framework.getPlugin("PushPlugin"))
			{
				Log.d(PushReceiver.TAG,"try to load PushPlugin");
				framework.loadPlugin("PushPlugin");
			}

			if(null != framework.getPlugin("PushPlugin"))
			{
				// 3、get service
				Log.d(PushReceiver.TAG,"try to get PushService");
				// Only the first registered object is used; a null or empty list falls through to
				// the final return null.
				ArrayList<Object> l_Service = (ArrayList)framework.getPluginContext().getService("PushService");

				if (l_Service != null && !l_Service.isEmpty()) {
					return l_Service.get(0);
				}
			}else
			{
				Log.d(PushReceiver.TAG,"PushService Plugin is not exist");
			}
		}catch (Exception e) {
			Log.d(PushReceiver.TAG, "run into getPushService error " + e.toString(), e);
		}
		return null;
	}

}
