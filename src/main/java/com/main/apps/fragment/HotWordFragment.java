/*
 * Shows a grid of hot search keywords, fetched page by page through HttpController and rebuilt
 * from the saved instance state when one exists. Results reach HttpListenerImpl, which passes
 * non-empty final lists to MyHandler. MyHandler replaces the adapter contents on the handler's
 * thread, reveals the refresh row and saves a settings flag. Tapping a keyword either opens an app
 * detail screen or runs a search in the host SearchActivity, depending on the keyword's type. The
 * refresh button requests the next page. A network reconnection refetches page 1 if nothing is
 * shown yet.
 */
package com.main.apps.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.activity.AppDetailActivity;
import com.main.apps.activity.SearchActivity;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.HotWordInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.log.StatisticsUtil;
import com.main.apps.net.HttpController;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;

public class HotWordFragment extends  BaseFragment {

	private GridView mGridView;
	private HotWordAdapter mHotWordAdapter;
	private MyHandler mHandler;
	private HttpListenerImpl mHttpListener;
	private View mHotWordView;
	private TextView refreshBtn;
	
	/**
	 * Page number sent to the server. The initial fetch and the reconnection fetch pass 1
	 * literally, and the refresh button increments before requesting, so the first tap asks for
	 * page 2.
	 */
	private int mPage = 1;
	
	public HotWordFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View sView = inflater.inflate(R.layout.layout_fragment_hot_word, container, false);
		return sView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The handler is created on the thread running this lifecycle callback, so list updates
		// posted from the HTTP callback run there. It must exist before any request below is sent.
		mHandler = new MyHandler();
		mHttpListener = new HttpListenerImpl();
		mGridView = (GridView) getView().findViewById(R.id.gridview);
		mHotWordAdapter = new HotWordAdapter(mActivity);

		mGridView.setAdapter(mHotWordAdapter);
		
		ArrayList<HotWordInfo> sHotWordInfos = null;
		
		mHotWordView = getView().findViewById(R.id.hot_word_change);
		refreshBtn = (TextView) getView().findViewById(R.id.refresh_hotword_list);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mPage++;
				HttpController.getInstance().getHotKeyList(mHttpListener,mPage);
			}
		});
		
		// A list saved by onSaveInstanceState is shown without a network call. Only when there is
		// none is page 1 fetched.
		if (savedInstanceState != null) {
			sHotWordInfos = savedInstanceState.getParcelableArrayList("list");
		}
		if (sHotWordInfos != null) {
			mHotWordAdapter.addAll(sHotWordInfos);
		} else {
			HttpController.getInstance().getHotKeyList(mHttpListener,1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the adapter's own list under the same "list" key that onActivityCreated reads
		// back.
		if (mHotWordAdapter != null && mHotWordAdapter.mList != null) {
			outState.putParcelableArrayList("list", mHotWordAdapter.mList);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onConnectionStateChanged(int state) {
		super.onConnectionStateChanged(state);
		// Refetches page 1 only when the network is connected now, was not connected according to
		// mLastNetworkConnect, and the grid is still empty.
		if (isNetWorkConnect() && !mLastNetworkConnect && mHotWordAdapter.getCount() == 0) {
			HttpController.getInstance().getHotKeyList(mHttpListener, 1);
		}
	}

	class HotWordAdapter extends BaseAdapter implements View.OnClickListener {

		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private ArrayList<HotWordInfo> mList = new ArrayList<HotWordInfo>();

		public HotWordAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Clears before adding, so each fetched page replaces the previous one rather than
		 * appending to it.
		 */
		public synchronized void addAll(ArrayList<HotWordInfo> list) {
			mList.clear();
			mList.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public HotWordInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder sViewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_hot_key, null);
				sViewHolder = new ViewHolder();
				sViewHolder.btnKeyWord = (Button) convertView.findViewById(R.id.btn_keyword);
				sViewHolder.iconKeyWord = (ImageView) convertView.findViewById(R.id.icon_keyword);
				convertView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder) convertView.getTag();
			}

			HotWordInfo sHotKeyInfo = getItem(position);
			if (sHotKeyInfo != null) {
				// Tags are set on every bind because rows are recycled. onClick reads the position
				// back from the tag.
				sViewHolder.btnKeyWord.setTag(position);
				sViewHolder.btnKeyWord.setText(sHotKeyInfo.title);
				sViewHolder.btnKeyWord.setOnClickListener(this);

				// Only the first three keywords get an icon. Later positions set it GONE
				// explicitly, because a recycled view may still be showing one.
				if (position < 3) {
					if (!TextUtils.isEmpty(sHotKeyInfo.imageUrl)) {
						ImageLoader.getInstance().displayImage(sHotKeyInfo.imageUrl, sViewHolder.iconKeyWord,
								SettingInfo.getInstance().provinceTraffic);
					} else {
						sViewHolder.iconKeyWord.setImageResource(R.drawable.ic_app);
					}
					sViewHolder.iconKeyWord.setVisibility(View.VISIBLE);
					sViewHolder.iconKeyWord.setTag(position);
					sViewHolder.iconKeyWord.setOnClickListener(this);
				} else {
					sViewHolder.iconKeyWord.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The button and the icon share this listener, and both carry the Integer position set
			// in getView.
			int position = (Integer) v.getTag();
			HotWordInfo sHotKeyInfo = getItem(position);
			if (sHotKeyInfo != null) {
				StatisticsUtil.addSearchHotWordClick(sHotKeyInfo.title);
				switch (sHotKeyInfo.wordType) {
				case 0:// app详情界面
					AppInfo sAppInfo = new AppInfo();
					sAppInfo.sId = sHotKeyInfo.id;
					sAppInfo.title = sHotKeyInfo.title;
					sAppInfo.from = -2L;
					AppDetailActivity.actionAppDetailActivity(mContext, position,sAppInfo);
					break;
				default:
					// Any non-zero word type casts the context to SearchActivity, so this fragment
					// must be hosted by that activity.
					SearchActivity sAppSearchActivity = (SearchActivity) mContext;
					sAppSearchActivity.searchApp(sHotKeyInfo.title, false);
					break;
				}
			}
		}
	}

	class HttpListenerImpl extends HttpController.HttpListener {
		@Override
		public void getHotKeyListCallBack(ArrayList<HotWordInfo> list, int progress) {
			// Acts only on the final callback (progress 100) with at least one entry. Partial or
			// empty results leave the current grid unchanged.
			if (progress != 0 && progress == 100) {
				if (list != null && list.size() > 0) {
					mHandler.refreshList(list);
				}
			}
		}
	}

	class ViewHolder {
		Button btnKeyWord;
		ImageView iconKeyWord;
	}

	class MyHandler extends Handler {
		private static final int MSG_REFRESH_LIST = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				// The list travels in the message's data bundle under "list", as put there by
				// refreshList.
				ArrayList<HotWordInfo> list = msg.getData().getParcelableArrayList("list");
				mHotWordAdapter.addAll(list);
				// After a successful load, the refresh row is revealed and firstSearch is set to 1
				// and persisted.
				mHotWordView.setVisibility(View.VISIBLE);
				SettingInfo.getInstance().firstSearch = 1;
				SettingInfo.getInstance().save();
				break;
			}
		}

		public void refreshList(ArrayList<HotWordInfo> list) {
			Message sMessage = obtainMessage(MSG_REFRESH_LIST);
			sMessage.getData().putParcelableArrayList("list", list);
			sendMessage(sMessage);
		}
	}
}
