package com.main.apps.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.MarketActivity;
import com.main.apps.dialog.CustomAlertDialogBuilder;
import com.main.apps.download.DownloadService;
import com.main.apps.util.Util;
import com.main.apps.view.MWebView;

public class WebFragment extends BaseSubPageFragment implements MWebView.OnPageChangeListener, View.OnClickListener {
	private View mNoNetView;
	private String mUrl;
	private MWebView mWebView;
	private CustomWebChromeClient mWebChromeClient;
	private ViewGroup mCustomViewParent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View sView = inflater.inflate(R.layout.layout_fragment_web, container, false);
		return sView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Read once here and used again by onResume and onConnectionStateChanged.
    	mUrl = getArguments().getString("url");
		mCustomViewParent = (ViewGroup) getView().findViewById(R.id.layout_video);
    	mWebView = (MWebView) getView().findViewById(R.id.webview);
    	mWebView.setWebViewClient(new CustomWebViewClient());
    	mWebView.setOnPageChangeListener(this);
    	mWebChromeClient = new CustomWebChromeClient(mCustomViewParent);
    	mWebView.setWebChromeClient(mWebChromeClient);
    	mNoNetView = getView().findViewById(R.id.layout_no_net);
    	getView().findViewById(R.id.btn_set_net).setOnClickListener(this);
    	getView().findViewById(R.id.layout_loading).setVisibility(View.GONE);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to the fragment loads mUrl again.
		if (isNetWorkConnect()) {
			mWebView.setVisibility(View.VISIBLE);
			mNoNetView.setVisibility(View.GONE);
			mWebView.loadUrl(mUrl);
		} else {
			mNoNetView.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Consumes the back key only while the page has history; otherwise it returns false so the
		// key goes on to the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			ret = true;
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_set_net:
			Util.startSettings(mActivity);
			break;
		}
	}

	@Override
	protected void onConnectionStateChanged(int networkState) {
		super.onConnectionStateChanged(networkState);
		// Reloads the current page if one was loaded, and otherwise loads mUrl for the first time.
		if (isNetWorkConnect() && !mLastNetworkConnect) {
			mWebView.setVisibility(View.VISIBLE);
			mNoNetView.setVisibility(View.GONE);
			if (TextUtils.isEmpty(mWebView.getUrl())) {
				mWebView.loadUrl(mUrl);
			} else {
				mWebView.reload();
			}
		}
	}
	
	

	@Override
	public void onPageChange(int oper) {
		// Assumes the host activity is a MarketActivity; any other activity makes this cast throw
		// ClassCastException.
		MarketActivity sMarketActivity = (MarketActivity) mActivity;
		int currPosition = sMarketActivity.mMarketFragment.getCurrentPosition();
		int pos = -1;
		// oper 1 moves back one tab and any other value moves forward: at position 2, oper 1 gives
		// 1, otherwise 3.
		if (oper == 1) {
			pos = currPosition - 1;
		} else {
			pos = currPosition + 1;
		}
		sMarketActivity.mMarketFragment.setCurrentPosition(pos);
	}

	public class CustomWebViewClient extends WebViewClient {
		/**
		 * Returns false, so the WebView handles the load itself, when the URL is empty or the
		 * fragment is not resumed. Otherwise it handles the URL here and returns true, except for
		 * non-http schemes, where Util.openUrl's result is returned.
		 */
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean res = false;
			if (!TextUtils.isEmpty(url) && WebFragment.this.isResumed()) {
				if (url.contains("://")) {
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						return Util.openUrl(mActivity, url);
					}
				} else {
					url = "http://" + url;
				}
				if (view.getVisibility() != View.VISIBLE) {
					view.setVisibility(View.VISIBLE);
				}
				if (url.endsWith("apk")) {
					// A final copy is needed because the dialog's anonymous listener uses it after
					// this method returns.
					final String mUrl= url;
					new CustomAlertDialogBuilder(mActivity).setMessage("确认下载离线阅读软件？")
					.setTitle("阅读软件下载").setNegativeButton("取消",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					}).setNeutralButton("确认",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							DownloadService.downloadUrl(mActivity, 3, mUrl, 33L, 33L);
						}
					})
					.create().show();
				} else {
				view.loadUrl(url);
				}
				res = true;
			}
			return res;
		}

		@Override public void onPageStarted(WebView wv, String url, Bitmap favicon) {
		}

		@Override public void onPageFinished(WebView wv, String url) {
			onProgressFinished();
		}

		@Override public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
			onProgressFinished();
		}

		@Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Stops the page load on any certificate error.
			handler.cancel();
		}
		
		private void onProgressFinished() {
		}
	}

	public class CustomWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		/**
		 * The custom view now shown and its callback; both are null when none is shown.
		 */
		private View mView = null;
		private CustomViewCallback mCallback = null;
		private ViewGroup mCustomViewParent;

		public CustomWebChromeClient(ViewGroup parent) {
			mCustomViewParent = parent;
		}

		@Override public void onProgressChanged(WebView wv, int newProgress) {
		}

		@Override public void onShowCustomView(View view, CustomViewCallback callback) {
			try {
				// If a custom view is already held, the request is ended through its callback and
				// the new view is not added.
				if (mCallback != null) {
					mCallback.onCustomViewHidden();
					mCallback = null;
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mCustomViewParent.setVisibility(View.VISIBLE);
			mCustomViewParent.addView(view);
			mView = view;
			mCallback = callback;
		}

		@Override public void onHideCustomView() {
			// Does nothing when no custom view is shown; otherwise it notifies the callback,
			// removes the view and hides the container.
			if (mView != null) {
				try {
					if (mCallback != null) {
						mCallback.onCustomViewHidden();
						mCallback = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mCustomViewParent.removeView(mView);
				mCustomViewParent.setVisibility(View.GONE);
				mView = null;
			}
		}

		@Override public void onPrepared(MediaPlayer mp) {}

		@Override public void onCompletion(MediaPlayer mp) {}

		@Override public boolean onError(MediaPlayer mp, int what, int extra) { return false; }
	}
}
