/*
 * Base fragment that supplies a shared header with a search button, a title and a points display.
 * When a clerk phone number is stored, a timer requests selectEmpNumber.do every 5 seconds. The
 * response is a hex string of gzip data, which is decoded, unzipped and parsed into the points
 * text, and a connectivity flag is stored in preferences along the way. The root view is inflated
 * once and returned again on later onCreateView calls. Subclasses place content in it with
 * inflateCustomView and set the title, and the timer is cancelled in onDestroy.
 */
package com.evreria.cathaymarket.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.service.cmd.CmdCommSendCodec;
import com.evreria.cathaymarket.service.cmd.CmdServiceCommTask;
import com.evreria.cathaymarket.service.comm.codec.CodecRequestVerify;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.util.PreferenceSetting;
import com.evreria.ead.GZipUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsHeaderFragment extends Fragment {

	/**
	 * A 404 means the points could not be found, so it is not recorded as a lost connection.
	 */
	private static final int NETWORK_STATED_VALUE = 404;
	/**
	 * Any successful body containing this text is treated as an error page and not as gzip hex.
	 */
	private static final String ERROR_INFOR = "html";
	private static final int PERIOD_TIME = 5000;

	private Button mBtnSearch;
	private TextView mIntegral;
	private TextView mTitle;
	private View mRootView;
	protected View mChildView;
	/**
	 * A TimerTask can be scheduled only once, and stopTimer nulls both the timer and the task, so
	 * polling cannot resume in this instance after onDestroy.
	 */
	private Timer mEmpNumberTimer = new Timer("请求积分");
	private TimerTask mEnumberTimerTask = new TimerTask() {

		@Override
		public void run() {
			// Skips the request while the fragment is detached, because getActivity would then be
			// null.
			if (isAdded()) {
				RequestParams rp = new RequestParams();
				rp.put("mobileNumber", PreferenceSetting.instance().getClerkCellPhone(getActivity()));
				MktHttpClient.instance().doGet("selectEmpNumber.do", rp, mRequestNumber, true);
			}
		}
	};

	/**
	 * 请求积分的http
	 */
	private final TextHttpResponseHandler mRequestNumber = new TextHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
			if (NETWORK_STATED_VALUE == statusCode) {
				mIntegral.setText(getString(R.string.credit_miss));
			} else {
				// Every failure other than 404 is shown as a disconnection and stored as offline.
				mIntegral.setText(getString(R.string.disconnection));
				PreferenceSetting.instance().setIsConnectNetworkState(MktApp.instance(), false);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, final String responseBody) {

			try {
				if (!responseBody.contains(ERROR_INFOR)) {
					GZipUtil zipUtil = new GZipUtil();
					final JSONObject json;
					// The body is decoded in two steps, hex text to bytes and then gunzip, before
					// JSON parsing.
					json = new JSONObject(zipUtil.unGZip(zipUtil.hexStr2Bytes(responseBody)));

					int returnValue = json.optInt("returnValue");
					JSONArray jsoncontent = json.optJSONArray("empList");
					// Only returnValue 2 updates the text, but any parsed response marks the
					// network as connected.
					if (2 == returnValue) {
						// Shows the credit label followed by the empNumber of the first empList
						// entry.
						mIntegral.setText(getString(R.string.credit) + jsoncontent.getJSONObject(0).getInt("empNumber"));
					}
					PreferenceSetting.instance().setIsConnectNetworkState(MktApp.instance(), true);
				} else {
					PreferenceSetting.instance().setIsConnectNetworkState(MktApp.instance(), false);
				}
			} catch (JSONException e) {
				// A parse failure leaves both the text and the connectivity flag unchanged.
				e.printStackTrace();
			}
		}
	};

	/**
	 * 将子布局加载到内容容器中
	 * 
	 * @param layoutid
	 */
	protected View inflateCustomView(int layoutid) {
		// Needs mRootView, so call it only after onCreateView; inflate with a root attaches the
		// child and returns the container, not the child.
		LinearLayout mainLayout = (LinearLayout) mRootView.findViewById(R.id.layout_content);
		return LayoutInflater.from(getActivity()).inflate(layoutid, mainLayout);

	}

	private void init(LayoutInflater inflater) {

		// Runs its setup only once per fragment instance, so listeners and the timer are not
		// registered twice.
		if (mRootView == null) {
			// Inflated without a parent so it can be returned from onCreateView and attached by
			// the fragment manager.
			mRootView = inflater.inflate(R.layout.activity_abs_header, null);

			mBtnSearch = (Button) mRootView.findViewById(R.id.btn_header_search);
			mTitle = (TextView) mRootView.findViewById(R.id.text_header);
			mIntegral = (TextView) mRootView.findViewById(R.id.emp_number);

			mBtnSearch.setOnClickListener(btnListener);
			mIntegral.setOnLongClickListener(mIntegralLongListener);
			// Polling starts only when a clerk phone number is stored.
			if (!TextUtils.isEmpty(PreferenceSetting.instance().getClerkCellPhone(getActivity()))) {
				startTimer();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		init(inflater);
		return mRootView;
	}

	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}

	protected void removeRootView(View rootView) {
		// A view can have only one parent, so it must be detached before it is added to a new
		// container.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null)
			parent.removeView(rootView);
	}

	private final View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When the USB link is not alive, a verify request is queued on the app's executor
			// first; the search screen opens in either case.
			if (!MktServer.getInstance().isUSBAlive) {
				CmdServiceCommTask csct = new CmdServiceCommTask();
				CmdCommSendCodec ccsc = new CmdCommSendCodec();
				ccsc.setCodec(new CodecRequestVerify());

				csct.setCmd(ccsc);
				MktApp.instance().execute(csct);
			}
			startActivity(new Intent(getActivity(), ActivitySearch.class));
		}
	};

	/**
	 * 长按启动线路检测界面
	 */
	private final View.OnLongClickListener mIntegralLongListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			startActivity(new Intent(getActivity(), ActivityCheckRoute.class));
			// Returning true consumes the long press.
			return true;
		}
	};

	/**
	 * 初始化自己子类容器
	 */
	protected abstract void initChildComponent();

	protected void setHeaderTitle(int resId) {
		// Works only after init has run, because mTitle is null until then.
		mTitle.setText(resId);
	}

	/**
	 * 开启定时器
	 */
	private void startTimer() {
		if (mEmpNumberTimer != null) {
			// A delay of 0 sends the first request immediately, then repeats every PERIOD_TIME
			// milliseconds.
			mEmpNumberTimer.schedule(mEnumberTimerTask, 0, PERIOD_TIME);
		}
	}

	/**
	 * 关闭定时器
	 */
	private void stopTimer() {
		/**
		 * 取消定时器，并清空任务
		 */
		if (mEnumberTimerTask != null) {
			mEnumberTimerTask.cancel();
			mEnumberTimerTask = null;
		}
		/**
		 * 取消定时器
		 */
		if (mEmpNumberTimer != null) {
			mEmpNumberTimer.cancel();
			mEmpNumberTimer = null;
		}
	}
}
