/*
 * Shows one web page for an item id in a WebView with JavaScript, DOM storage, zoom and an app
 * cache turned on. A caller starts it through the static launcher, which puts the id and an
 * optional title into the intent. onCreate reads them back, sets the action bar title, appends the
 * id to a fixed base address, and passes the result through MyHttpClient.resolveUrl. The resolved
 * address is then loaded by inintWebView.
 */
package com.main.apps.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apple.gl.knifetower.R;
import com.main.apps.net.MyHttpClient;

public class GameDetailActivity extends BaseActivity {
	/**
	 * The id is appended as is by string concatenation, so a missing id extra ends the address
	 * with the text "null".
	 */
	private String contentUrl = "http://203.0.113.10:1234/Raiders/ViewRaiders?id=";
	private String webId;
	private WebView webView;
	private String title="";


	public static void actionAppDetailActivity(Context context,String id) {
		// Delegates with a null title, which onCreate then passes straight to the action bar.
		actionAppDetailActivity(context, id, null);
	}

	public static void actionAppDetailActivity(Context context,String id,
			String title) {
		Intent sIntent = new Intent(context,
				GameDetailActivity.class);
		// NEW_TASK lets callers start this screen from a non-activity context; CLEAR_TOP drops any
		// activities above an existing instance of it in the task.
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sIntent.putExtra("id", id);
		sIntent.putExtra("title", title);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.layout_game_detail_web);
		webView = (WebView) findViewById(R.id.webview);
		this.webId = getIntent().getStringExtra("id");
		this.title=getIntent().getStringExtra("title");
		getSupportActionBar().setTitle(title);
		String url = MyHttpClient.resolveUrl(contentUrl + webId);
		this.inintWebView(webView, url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void inintWebView(WebView wv, String url) {
		WebSettings webSetting = wv.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSetting.setDomStorageEnabled(true);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setSupportZoom(true);
		webSetting.setAppCacheEnabled(true);
		String cacheDirPath = getApplicationContext()
				.getDir("cache", Context.MODE_PRIVATE).getPath();
		webSetting.setAppCachePath(cacheDirPath);
		webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
		wv.setWebChromeClient(new WebChromeClient());
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(url);
	}

}
