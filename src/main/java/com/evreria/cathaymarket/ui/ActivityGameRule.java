/*
 * Shows a store-number page in a WebView, loading the bundled asset first. It then probes the
 * network with an addKeyword.do request. Only a body of exactly "true" switches to the online
 * page; any other body or a failure reloads the asset.
 */
package com.evreria.cathaymarket.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class ActivityGameRule extends Activity {

    private WebView webview;
    /**
     * Local fallback page, shown at start and whenever the probe does not return "true".
     */
    private static final String URL = "file:///android_asset/storenumber";
    private Button mBackBt;

    private final View.OnClickListener mBackBtListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private final TextHttpResponseHandler response = new TextHttpResponseHandler() {
        @Override
        public void onFailure(String responseBody, Throwable error) {
            webview.loadUrl(URL);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            // The match is exact, so a body such as "true " with trailing whitespace still loads
            // the local page.
            if (!responseBody.equals("true")) {
                webview.loadUrl(URL);
            } else {
                // Online page path appended to MktHttpClient.CLOUD_URL.
                webview.loadUrl(MktHttpClient.CLOUD_URL + "page/storenumber");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_rule_view);
        MktApp.instance().addActivity(this);
        webview = (WebView) findViewById(R.id.game_webview);

        mBackBt = (Button) findViewById(R.id.back);
        mBackBt.setOnClickListener(mBackBtListener);

        // The asset loads first so the screen is not blank while the probe is in flight.
        webview.loadUrl(URL);

        // 网络探测：成功时改为加载在线页面
        RequestParams rp = new RequestParams();
		rp.put("keywordName", "test network");
		MktHttpClient.instance().doGet("addKeyword.do", rp, response, true);

    }
}
