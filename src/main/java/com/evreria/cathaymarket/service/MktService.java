/*
 * Bound service that executes commands, reached through LocalBinder. The execute overload is
 * chosen by the command's declared type: service commands run against the service itself,
 * router-link commands go to its MktRouterCommMgr, and SMB commands go to the MktSmbMgr singleton.
 * On creation with Wi-Fi enabled, both managers are set up with the gateway address. Otherwise an
 * ONLINE_ENTER local broadcast is sent and no router link exists. onDestroy releases both
 * managers.
 */
package com.evreria.cathaymarket.service;

import android.app.Service;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.service.cmd.ICmd;
import com.evreria.cathaymarket.service.cmd.ICommCmd;
import com.evreria.cathaymarket.service.cmd.IExecutable;
import com.evreria.cathaymarket.service.cmd.ISmbCmd;
import com.evreria.cathaymarket.service.comm.MktRouterCommMgr;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.util.NetworkStatus;

public class MktService extends Service implements IExecutable<MktService> {
	private String gatewayString;
	private final LocalBinder mBinder = new LocalBinder();
	private MktRouterCommMgr mCommMgr = null;

	@Override
	public boolean execute(ICmd<MktService> cmd) {
		if(cmd != null){
			return cmd.execute(this);
		} else {
			return false;
		}
	}
	
	public boolean execute(ICommCmd cmd){
		// Returns false when no router link was set up, which is the case whenever the service
		// started without Wi-Fi.
		if(cmd != null && mCommMgr != null){
			return mCommMgr.execute(cmd);
		} else {
			return false;
		}
	}
	
	public boolean execute(ISmbCmd cmd){
		if(cmd != null){
			return MktSmbMgr.instance().execute(cmd);
		} else {
			return false;
		}
	}

	public class LocalBinder extends Binder{
		public IExecutable<MktService> getService(){
			return MktService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		if(NetworkStatus.getInstance().isWiFiConnected()){
			WifiManager wifi_service = (WifiManager) getSystemService(WIFI_SERVICE);
			if(wifi_service.isWifiEnabled()){
				DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
				int gateway = dhcpInfo.gateway;
				// formatIpAddress reads the DHCP int in little-endian byte order, so 0x0101A8C0
				// becomes 192.168.1.1. The system property store.gateway, when set, replaces the
				// DHCP gateway.
				gatewayString = System.getProperty("store.gateway", Formatter.formatIpAddress(gateway));
				
				//init comm
				if(mCommMgr == null){
					mCommMgr = new MktRouterCommMgr();
				} else {
					// An existing manager is released before init is called on it again.
					mCommMgr.release();
				}
				mCommMgr.init(gatewayString);

				//init smb
				MktSmbMgr.instance().init(gatewayString);
			} else {
				LocalBroadcastManager.getInstance(MktApp.instance()).sendBroadcast(new Intent("com.evreria.cathay.market.action.ONLINE_ENTER")); 
			}
		} else {
			LocalBroadcastManager.getInstance(MktApp.instance()).sendBroadcast(new Intent("com.evreria.cathay.market.action.ONLINE_ENTER"));
		}
	}
	
	@Override
	public void onDestroy(){
		if(mCommMgr != null){
			mCommMgr.release();
			mCommMgr = null;
		}
		MktSmbMgr.instance().release();
		super.onDestroy();
	}
	
	public String getDevIdFromRouter(){
		// Null when the service was created without Wi-Fi.
		return mCommMgr != null ? mCommMgr.getDevId() : null;
	}
	
	public String getDevIdFromSmb(){
		return MktSmbMgr.instance().getDevId();
	}
}
