package com.evreria.cathaymarket.service.online;

import android.content.Context;
import android.os.Build;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.service.cmd.ICmd;
import com.evreria.cathaymarket.util.MktJsonConst;
import com.evreria.cathaymarket.util.PreferenceSetting;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 上传市场的激活信息(手机、路由器、首次启动时间、店员手机)
 */
public class CmdHttpVerifyAppUpload implements ICmd<MktHttpClient> {

	@Override
	public boolean execute(MktHttpClient executor) {
		final Context ctx = MktApp.instance();
		final PreferenceSetting ps = PreferenceSetting.instance();
		RequestParams rp = new RequestParams();
		rp.put(MktJsonConst.PHONE_MIEI, ps.getImei(ctx));
		rp.put(MktJsonConst.MOBILEBRAND, Build.BRAND);
		rp.put(MktJsonConst.MOBILEMODEL, Build.MODEL);
		rp.put(MktJsonConst.MOBILEIMSI, (String) ps.getImsi(ctx));
		rp.put(MktJsonConst.ROUTE_ID, ps.getRouteDevID(ctx));
		rp.put(MktJsonConst.START_TIME, String.valueOf(ps.getFirstLaunchTime(ctx).getTime()));
		rp.put(MktJsonConst.MOBILE_PHONE, ps.getClerkCellPhone(ctx));
		executor.doGet(MktJsonConst.SUB_APP_ACTION_TIME, rp, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				ps.setActiveUploadFlag(ctx, true);
			}
		}, true);
		return true;
	}
}
