/*
 * Lets the user pick a Wi-Fi access point, joins it, and then follows a chain of broadcasts before
 * opening FrameFragmemt. Tapping a row calls connectAp, after a confirm dialog if the point is
 * busy. connectAp shows a progress dialog, switches networks only when the current SSID differs,
 * and registers mBroadcastReceiver for network state changes. When the target SSID reports
 * CONNECTED, an SMB init task is queued and mLocalBroadcastReceiver is registered locally. That
 * receiver then queues an index read once online mode is detected, and opens the main screen once
 * the index is ready. mPd, mTargetAp, currentSsid and mReceiverRegistered are shared by these
 * callbacks.
 */
package com.evreria.cathaymarket.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.actionrecord.UserActionRecord;
import com.evreria.cathaymarket.service.cmd.CmdServiceSmbTask;
import com.evreria.cathaymarket.service.cmd.CmdSmbInit;
import com.evreria.cathaymarket.service.cmd.CmdSmbReadIndexContent;
import com.evreria.cathaymarket.util.MktUtil;

public class ActivitySelectAp extends Activity
{
	// UI
	private long millis = 0;
	
	// Data
	private String currentSsid;
	/**
	 * The current SSID is compared in quoted form, so the access point's plain SSID is wrapped in
	 * this character on both sides: MyAp becomes "MyAp" before equals is called.
	 */
	private final String quote="\"";
	private final int sleepTime=2000;
	private static final String TAG="负载均衡界面";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_ap);

		MktApp.instance().addActivity(this);
		
		// Record action
		UserActionRecord.instance().addUserAction(0,
				"create",TAG);

		// Get list view
		ListView lv = (ListView) findViewById(R.id.listview_selectap_aps);

		// Update Ap list
		lv.setAdapter(new AdapterAp());
		
		// Get current SSID
		currentSsid = MktUtil.getCurrentSSID(this);
		
		// Set list view item onclick listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{				
				// Each row carries its AccessPoint as the view tag; a row without one is ignored.
				Object obj = view.getTag();
				if (obj instanceof AccessPoint)
				{
					final AccessPoint ap = (AccessPoint) obj;
					
					// Busy ap, ask before connecting
					if (ap.bBusy())
					{
						new AlertDialog.Builder(ActivitySelectAp.this)
								.setMessage(
										getString(R.string.sure_connect_busy_point))
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener()
										{
											
											@Override
											public void onClick(
													DialogInterface dialog,
													int which)	
											{										
												connectAp(ap);
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener()
										{
											
											@Override
											public void onClick(
													DialogInterface dialog,
													int which)
											{
												dialog.dismiss();
											}
										}).show();
					} else
					{
						connectAp(ap);
					}
				}
			}
		});

	}
	

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mLocalBroadcastReceiver);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the flag guards the call.
		if (mBroadcastReceiver != null && mReceiverRegistered)
		{
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		
		super.onDestroy();

		// Record action
		UserActionRecord.instance().addUserAction(0,
				"create", TAG);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			long curnt = System.currentTimeMillis();

			// Example: with millis at 0, a press at 10000 ms shows the toast and stores 10000. A
			// press at 11500 is within 2000 ms and exits. A press at 12500 instead would toast
			// again and reset the time.
			if (curnt - millis >= 2000)
			{
				MktApp.instance().toast(R.string.press_again_exit);

				millis = curnt;
			} else
				MktApp.instance().exitAppException();
		}

		// Back is always consumed, so this screen never closes through the default back handling.
		return (KeyEvent.KEYCODE_BACK == keyCode) ? true : super.onKeyDown(
				keyCode, event);
	}

	private ProgressDialog mPd = null;

	private void connectAp(AccessPoint ap)
	{
		// Kept so the network receiver can tell whether a state change concerns the chosen point.
		mTargetAp = ap;

		// Pop up connecting ap dialog
		mPd = ProgressDialog.show(ActivitySelectAp.this, null,
				getString(R.string.stand_by));
		// Only switch networks when not already on the target ap
		if(!currentSsid.equals(quote+ap.getSsid()+quote))
		{
			// When the device is already on the target point, nothing reconnects and the receiver
			// below just waits for the next state broadcast.
			MktUtil.connectAp(this,mTargetAp);
		}
		// Start broadcast listener
		IntentFilter intentFilter = new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION);

		registerReceiver(mBroadcastReceiver, intentFilter);
		mReceiverRegistered = true;
		
	}

	/**
	 * Receives the local broadcasts that follow a successful connection. Online-mode detection
	 * leads to an index read, index-ready leads to the main screen, and ONLINE_ENTER is handled as
	 * a read failure.
	 */
	private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Online mode detection completed
			if ("market.action.onlinemode.detected".equals(intent.getAction()))
			{
				CmdServiceSmbTask smbTask = new CmdServiceSmbTask();

				smbTask.setCmd(new CmdSmbReadIndexContent());
				MktApp.instance().execute(smbTask);
			}
			// Index content successfully got
			else if ("market.action.smb.index.ready".equals(intent.getAction()))
			{
				// The progress dialog is dismissed before leaving; nulling it keeps the other
				// paths from dismissing it a second time.
				if (mPd != null)
				{
					mPd.dismiss();
					mPd = null;
				}

				// Start up framework
				startActivity(new Intent(ActivitySelectAp.this,
						FrameFragmemt.class));

				// Remove select ap activity from activities
				MktApp.instance().removeActivity(ActivitySelectAp.class);
			}
			// Failed to reading index contents
			else if ("com.evreria.cathay.market.action.ONLINE_ENTER".equals(intent
					.getAction()))
			{
				// On failure, both receivers are unregistered so that a later tap on a row starts
				// the whole sequence again.
				if (mPd != null)
				{
					mPd.dismiss();
					mPd = null;
				}

				MktApp.instance().toast(
						getString(R.string.error_infor_read_index));

				// Unregister broadcast receiver here
				if (mReceiverRegistered)
				{
					ActivitySelectAp.this.unregisterReceiver(mBroadcastReceiver);
					mReceiverRegistered = false;
				}
				LocalBroadcastManager.getInstance(getApplicationContext())
						.unregisterReceiver(mLocalBroadcastReceiver);
			}
		}

	};

	private AccessPoint mTargetAp = null;
	private boolean mReceiverRegistered = false;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
					.getAction()))
			{
				Parcelable parcelableExtra = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				if (parcelableExtra != null)
				{
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					NetworkInfo.State state = networkInfo.getState();
					// Extra info can be null, so the SSID is then read from the current connection
					// instead.
					String connectedSsid = networkInfo.getExtraInfo();
					// Workaround for getExtraInfo;
					if (connectedSsid == null)
					{
						connectedSsid = MktUtil.getCurrentSSID(ActivitySelectAp.this);
					}


					// Only a CONNECTED state for the target SSID moves things on; broadcasts about
					// other networks fall through.
					if (state == NetworkInfo.State.CONNECTED&& connectedSsid.equals(quote+mTargetAp.getSsid()+quote))
					{
						// Init smb task here
						CmdServiceSmbTask smbTask = new CmdServiceSmbTask();

						smbTask.setCmd(new CmdSmbInit());
						MktApp.instance().execute(smbTask);

						// Register receivers
						IntentFilter intentFilter = new IntentFilter();

						intentFilter
								.addAction("market.action.onlinemode.detected");
						intentFilter.addAction("market.action.smb.index.ready");
						intentFilter.addAction("com.evreria.cathay.market.action.ONLINE_ENTER");
						// Unregistering first matters because LocalBroadcastManager keeps a
						// separate entry for each registration. Without it, repeated CONNECTED
						// broadcasts would deliver every local action several times.
						LocalBroadcastManager
								.getInstance(getApplicationContext())
								.unregisterReceiver(mLocalBroadcastReceiver);
						LocalBroadcastManager
								.getInstance(getApplicationContext())
								.registerReceiver(mLocalBroadcastReceiver,
										intentFilter);
						// Recording the new SSID means a later connectAp to the same point skips
						// the network switch.
						currentSsid = quote+mTargetAp.getSsid()+quote;
						

					} else if (state == NetworkInfo.State.DISCONNECTED&& connectedSsid.equals(quote+mTargetAp.getSsid()+quote))
					{
						// A DISCONNECTED state naming the target is reported as a timeout, and the
						// network receiver stops listening.
						if (mPd != null)
						{
							mPd.dismiss();
							mPd = null;
						}
		
						
						MktApp.instance().toast(
								getString(R.string.error_infor_time_out));

						ActivitySelectAp.this.unregisterReceiver(mBroadcastReceiver);
						mReceiverRegistered = false;
					}
				}
			}
		}
	};
}
