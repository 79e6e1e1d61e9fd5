package com.evreria.cathaymarket.service.online;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

/**
 * 访问云端接口(CLOUD_URL + 子路径)与应用目录搜索接口(CATALOG_URL)
 */
public class MktHttpClient {
	/** 云端接口的根地址(设置 store.cloud 可指向本机) */
	public static String CLOUD_URL = System.getProperty("store.cloud", "http://update.market.example/");
	/** 应用目录的搜索接口(设置 store.catalog 可指向本机) */
	public static String CATALOG_URL = System.getProperty("store.catalog", "http://catalog.example/api.aspx");

	private static MktHttpClient mInstance = null;
	private final AsyncHttpClient mClient = new AsyncHttpClient();

	public static synchronized MktHttpClient instance() {
		if (mInstance == null)
			mInstance = new MktHttpClient();
		return mInstance;
	}

	/**
	 * GET 云端接口；最后一个参数调用方皆为true，含义未知，未使用
	 */
	public RequestHandle doGet(String subPath, RequestParams rp, AsyncHttpResponseHandler handler, boolean flag) {
		return mClient.get(CLOUD_URL + subPath, rp, handler);
	}

	public RequestHandle pureDoGet(RequestParams rp, AsyncHttpResponseHandler handler, boolean flag) {
		return mClient.get(CATALOG_URL, rp, handler);
	}
}
