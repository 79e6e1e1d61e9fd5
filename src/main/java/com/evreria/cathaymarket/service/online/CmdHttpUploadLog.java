package com.evreria.cathaymarket.service.online;

import com.evreria.cathaymarket.service.cmd.ICmd;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.util.MktJsonConst;
import com.evreria.cathaymarket.util.MktUtil;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;

import java.sql.SQLException;
import java.util.List;

/**
 * 将未上传云端的下载/安装记录上传，成功后标记为已上传
 */
public class CmdHttpUploadLog implements ICmd<MktHttpClient> {

	@Override
	public boolean execute(MktHttpClient executor) {
		try {
			final List<CathayTableApkInfo> logs = MktDBMgr.instance().queryApkInfo4Log(true);
			if (logs.isEmpty()) {
				return false;
			}
			TextHttpResponseHandler handler = new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					for (CathayTableApkInfo apk : logs) {
						apk.setUploadedCloud(true);
						MktDBMgr.instance().createOrUpdate(apk);
					}
				}
			};
			// 调用方(IntentService)的线程可能先于回应结束，结果在http线程上处理
			handler.setUseSynchronousMode(true);
			executor.doGet(MktJsonConst.SUB_PATH_LOG, MktUtil.genUploadLog(logs), handler, true);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
