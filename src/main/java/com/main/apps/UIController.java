/*
 * Shows and hides a progress dialog for one context through a handler, and passes toast requests
 * to App. Each show or dismiss request becomes a message. The handler counts show and dismiss
 * messages, so nested pairs keep a single dialog up until the matching last dismiss. The handler
 * is bound to the looper of the thread that constructs the controller.
 */
package com.main.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.apple.gl.knifetower.R;

public class UIController {
    private Context mContext;
    public MyHandler mHandler;
    
    private static final int MSG_SHOW_PROGRESS_DIALOG = 10001;
    private static final int MSG_DISMISS_PROGRESS_DIALOG = 10002;
    
    public UIController(Context context) {
        mContext = context;
        mHandler = new MyHandler(mContext);
    }
    
    public boolean isPort() {
        Configuration sConfiguration = mContext.getResources().getConfiguration();
        // Any orientation other than landscape, including undefined, is treated as portrait.
        return sConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
    
    public void showToast(int msg) {
        App.getInstance().showToast(msg);
    }
    
    public void showToast(String msg) {
        App.getInstance().showToast(msg);
    }
    
    public void showProgressDialog() {
        // A null message leaves the message view hidden or shown according to the layout's own
        // setting, because createProgressDialog touches the view only for a non-null message.
        showProgressDialog((String)null);
    }
    
    public void showProgressDialog(int message) {
        String msg = mContext.getString(message);
        showProgressDialog(msg);
    }
    
    public void showProgressDialog(String message) {
        // A show request still waiting in the queue is replaced, so two shows before the handler
        // runs count as one. In that case a single dismiss then closes the dialog.
        mHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
        Message msg = mHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
        msg.getData().putString("message", message);
        mHandler.sendMessage(msg);
    }
    
    public void showProgressDialog(int title, int message) {
        String spTitle = mContext.getString(title);
        String spMessage = mContext.getString(message);
        showProgressDialog(spTitle, spMessage);
    }
    
    public void showProgressDialog(String title, String message) {
        mHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
        Message msg = mHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
        msg.getData().putString("title", title);
        msg.getData().putString("message", message);
        mHandler.sendMessage(msg);
    }
    
    public void dismissProgressDialog() {
        // A pending dismiss is replaced in the same way, so queued dismisses collapse into one
        // decrement.
        mHandler.removeMessages(MSG_DISMISS_PROGRESS_DIALOG);
        Message msg = mHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
        mHandler.sendMessage(msg);
    }
    
    public static class MyHandler extends Handler implements DialogInterface.OnCancelListener {
        private Context mContext;
        /**
         * Equals show messages handled minus dismiss messages handled, and never drops below 0.
         */
        private int mProgressDialogFlag = 0;
        private Dialog mProgressDialog;
        
        public MyHandler(Context context) {
            mContext = context;
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS_DIALOG:
                    // Only the first show creates a dialog; later ones only raise the count.
                    // Trace: show, show gives a count of 2 and one dialog; dismiss gives 1 and the
                    // dialog stays; dismiss gives 0 and it is closed.
                    mProgressDialogFlag ++;
                    if (mProgressDialogFlag < 2) {
	                    String title = msg.getData().getString("title");
	                    String message = msg.getData().getString("message");
						mProgressDialog = createProgressDialog(title, message);
	                    mProgressDialog.show();
                    }
                    break;
                case MSG_DISMISS_PROGRESS_DIALOG:
                    // A dismiss with nothing showing is ignored, so the count cannot go negative.
                    if (mProgressDialogFlag > 0) {
                    	mProgressDialogFlag --;
                        if (mProgressDialogFlag < 1) {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    }
                    break;
            }
        }
        
        private Dialog createProgressDialog(String title, String message) {
			View contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_progress, null);
			TextView tvMessage = (TextView)contentView.findViewById(R.id.tv_message);
			
		   	Dialog sDialog;
		   	sDialog = new Dialog(mContext, R.style.MProgressDiaolg);
		   	sDialog.setContentView(contentView);
		   	sDialog.setOnCancelListener(this);
         	// The title is set only if it is non-empty. Any non-null message, even an empty one,
         	// makes the message view visible.
         	if (!TextUtils.isEmpty(title)) {
         		sDialog.setTitle(title);
         	}
         	if (message != null) {
         		tvMessage.setVisibility(View.VISIBLE);
         		tvMessage.setText(message);
         	}
            return sDialog;
		}
        
        @Override
        public void onCancel(DialogInterface dialog) {
            removeMessages(MSG_DISMISS_PROGRESS_DIALOG);
            Message msg = obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
            sendMessage(msg);
        }
    }
}
