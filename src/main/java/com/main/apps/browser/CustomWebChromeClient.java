/*
 * Shows a page's full-screen custom view, such as video, inside the container passed in, one at a
 * time. onShowCustomView adds the view and keeps its callback, and onHideCustomView removes it,
 * notifies the callback and hides the container.
 */
package com.main.apps.browser;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebChromeClient extends WebChromeClient implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private View myView = null;

    private CustomViewCallback myCallback = null;

    private ViewGroup mCustomViewParent;

    public CustomWebChromeClient(WebView webView, ViewGroup customViewParent) {
        mCustomViewParent = customViewParent;
    }

    /**
     * Returning false leaves the MediaPlayer's own error handling in place.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onPrepared(final MediaPlayer mp) {

    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        // if a custom view is already shown, dismiss it and ignore the new one
        try {
            // A stored callback means a view is already open; it is told to hide and the new view
            // is not shown.
            if (myCallback != null) {
                myCallback.onCustomViewHidden();
                myCallback = null;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mCustomViewParent.setVisibility(View.VISIBLE);
        mCustomViewParent.addView(view);
        myView = view;
        myCallback = callback;
    }

    @Override
    public void onHideCustomView() {
        // Without a shown view there is nothing to remove, so the call does nothing.
        if (myView != null) {
            try {
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mCustomViewParent.removeView(myView);
            mCustomViewParent.setVisibility(View.INVISIBLE);
            myView = null;
        }
    }
}
