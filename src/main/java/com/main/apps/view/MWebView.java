/*
 * Extends WebView to enable JavaScript and plugins, to load links inside itself and to expose an
 * "android" object to page scripts on API 17 and later. CustomWebViewClient routes each clicked
 * URL: one ending in "apk" goes to Util.downloadApk, a URL with a scheme other than http, https or
 * the bundled-asset prefix goes to Util.openUrl, and the rest load in this view. Pages call
 * downloadApp on the script object to queue a download through DownloadService.
 */
package com.main.apps.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.main.apps.download.DownloadService;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.util.Util;

public class MWebView extends WebView{
	
	public static interface OnPageChangeListener {
		public static final int SCROLL_LEFT = 1;
		public static final int SCROLL_RIGHT = 2;
		public void onPageChange(int orientation);
	}
	
	private float mLastX;
	/**
	 * One third of the screen width in pixels, set in init.
	 */
	private int mScrollWidth;
	private int mWindowWidth;
	private OnPageChangeListener mOnPageChangeListener;
	/**
	 * WebViewClient子类
	 */
	private WebViewClient mCustomWebViewClient;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public MWebView(Context context) {
		super(context);
		init();
		initJSSupport(context);
	}

	public MWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		initJSSupport(context);
	}

	public MWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		initJSSupport(context);
	}
	
	
	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
		boolean res = url.startsWith("http://");
		getSettings().setUseWideViewPort(res);
		getSettings().setLoadWithOverviewMode(res);
		getSettings().setBuiltInZoomControls(true);
	}

	/**
	 * 初始化
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		mWindowWidth=getResources().getDisplayMetrics().widthPixels;
		mScrollWidth = mWindowWidth/3;
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setJavaScriptEnabled(true);
		mCustomWebViewClient = new CustomWebViewClient();
		setWebViewClient(mCustomWebViewClient);
		setWebChromeClient(new WebChromeClient());
	}

	/**
	 * 设置WebViewClient
	 */
	@Override
	public void setWebViewClient(WebViewClient client) {
		super.setWebViewClient(client);
		// Keeps the stored client the same as the one given to the WebView, including clients set
		// from outside.
		mCustomWebViewClient = client;
	}
	
	public void setOnPageChangeListener(OnPageChangeListener mOnPageChangeListener) {
		this.mOnPageChangeListener = mOnPageChangeListener;
	}

	/**
	 * WebViewClient的子类
	 * 
	 */
	public class CustomWebViewClient extends WebViewClient {

		/**
		 * 重写父类方法，把加载的链接放在自己的应用中
		 * 
		 * @param view
		 *            view
		 * @param url
		 *            链接
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returns true for any non-empty URL, so the view handles it itself; the one exception
			// returns whatever Util.openUrl reports. An empty URL returns false and is left to the
			// WebView.
			boolean handled = false;
			if (!TextUtils.isEmpty(url)) {
				if (url.endsWith("apk")) {
					Util.downloadApk(getContext(), url);
				} else {
					if (url.contains("://")) {
						if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:///android_asset")) {
							return Util.openUrl(getContext(), url);
						}
					} else {
						url = "http://" + url;
					}
					
					// A hidden view is shown again before the load so the new page can be seen.
					if (view.getVisibility() != View.VISIBLE) {
						view.setVisibility(View.VISIBLE);
					}
					view.loadUrl(url);
				}
				handled = true;
			}
			return handled;
		}

		/*
		 * 完成progress
		 */
		private void onProgressFinished() {
		}

		/**
		 * 完成url加载
		 * 
		 * @param view
		 *            view
		 * @param url
		 *            链接
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			onProgressFinished();
		}

		/**
		 * url加载开始
		 * 
		 * @param view
		 *            view
		 * @param url
		 *            链接
		 * @param favicon
		 *            图标
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		/**
		 * 发生错误
		 * 
		 * @param view
		 *            view
		 * @param errorCode
		 *            错误码
		 * @param description
		 *            描述
		 * @param failingUrl
		 *            url
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			onProgressFinished();
		}

		/**
		 * 接收SSL错误
		 * 
		 * @param view
		 *            view
		 * @param handler
		 *            SslErrorHandler
		 * @param error
		 *            SslError
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				android.net.http.SslError error) {
			// Cancelling stops the load of any page whose certificate fails; there is no prompt
			// and no fallback.
			handler.cancel();
		}
	}

	private void initJSSupport(Context context) {
		// The script object is registered only on API 17 (JELLY_BEAN_MR1) and later; on older
		// versions pages have no "android" object.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			addJavascriptInterface(new JavaScriptinterface(context), "android");
		}
	}

	class JavaScriptinterface {
		private Context mContext;
		public JavaScriptinterface(Context context) {
			mContext = context;
		}
		@SuppressWarnings("unused")
		public void downloadApp(long appid,String pkgname,String url,String title,String imageUrl) {
			// Fills an AppInfo from the script's arguments with position fixed at 0 and passes it
			// to the private overload.
			AppInfo mAppInfo = new AppInfo();
			mAppInfo.sId = appid;
			mAppInfo.packageName = pkgname;
			mAppInfo.apkUrl = url;
			mAppInfo.title = title;
			mAppInfo.imageUrl = imageUrl;
			mAppInfo.position = 0;
			downloadApp(mAppInfo);
		}
		private void downloadApp(AppInfo appInfo) {
			// The task is queued and updateState set to 1 only when the SD card is available;
			// otherwise the call does nothing and tells the page nothing.
			if (Util.isSDCardAvailable()) {
				DownloadService.addDownloadTask(mContext, 3, appInfo.position, DownloadTask.convert(appInfo), false);
				appInfo.updateState = 1;
			} 
			
		}
				
	}

}
