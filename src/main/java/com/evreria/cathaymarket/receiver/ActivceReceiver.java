/*
 * Handles two broadcasts. The custom activation action sends an HTTP upload when the network is
 * connected. A package installation forwards the new package's name to MktCommonService as its
 * APK-added action.
 */
package com.evreria.cathaymarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evreria.cathaymarket.service.MktCommonService;
import com.evreria.cathaymarket.service.online.CmdHttpVerifyAppUpload;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.util.NetworkStatus;

public class ActivceReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evreria.cathaymarket.activce".equals(action)) {
			uploadAppActiveTime();
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			Bundle bundle = new Bundle();
			// The data URI of an added package has the form package:name, so the scheme-specific
			// part is the bare package name; MktCommonService reads it back under the key pkg.
			bundle.putString("pkg", intent.getData().getSchemeSpecificPart());
			MktCommonService.actionCommonService(context, MktCommonService.ACTION_APK_ADDED, bundle);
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
