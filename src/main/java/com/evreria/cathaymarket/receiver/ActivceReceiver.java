package com.evreria.cathaymarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evreria.cathaymarket.service.online.CmdHttpVerifyAppUpload;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.util.NetworkStatus;

public class ActivceReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evreria.cathaymarket.activce".equals(action)) {
			uploadAppActiveTime();
		}
	}


	private void uploadAppActiveTime() {
		try {
			if (NetworkStatus.getInstance().isConnected()) {
				new CmdHttpVerifyAppUpload().execute(MktHttpClient.instance());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
