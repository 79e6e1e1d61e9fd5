/*
 * SMB command that initialises the manager with the Wi-Fi gateway address, or the store.gateway
 * property when that is set. Without Wi-Fi it does nothing. Unlike MktService, it neither releases
 * the manager first nor sends the ONLINE_ENTER broadcast.
 */
package com.evreria.cathaymarket.service.cmd;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.util.NetworkStatus;

public class CmdSmbInit implements ISmbCmd{
	@Override
	public boolean execute(MktSmbMgr executor) {
		String gatewayString;
		if(NetworkStatus.getInstance().isWiFiConnected()){
			WifiManager wifi_service = (WifiManager) MktApp.instance().getSystemService(Context.WIFI_SERVICE);
			if(wifi_service.isWifiEnabled()){
				DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
				int gateway = dhcpInfo.gateway;
				gatewayString = System.getProperty("store.gateway", Formatter.formatIpAddress(gateway));
				executor.init(gatewayString);
			}
		}
		// Reports success even when initialisation was skipped.
		return true;
	}
}
