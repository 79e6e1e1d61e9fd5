/*
 * Shows a paged list of strategy-guide entries for the game title passed in the launch intent,
 * fetched as JSON over HTTP. onCreate builds the page-1 URL and calls loadList, which parses each
 * page into AppForStrategy items and appends them to infos. The inner adapter reads infos
 * directly, and a More or End marker closes the list. When scrolling stops at the bottom, with no
 * load running and showMore set, pagecount is bumped and the next page is requested. Row buttons
 * open a detail screen, and the no-network layout's button retries the last url.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.main.apps.entity.AppForStrategy;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.End;
import com.main.apps.entity.More;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.NetworkStatus;
import com.main.apps.view.ListItemButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyActivity extends BaseActivity implements
		OnScrollListener, OnClickListener {

	/** 攻略列表接口地址，后接游戏名与页码 */
	private static final String BASE_URL = "http://api.strategyhost.example/api.aspx?m=l&c=";

	private ListView mListView;
	private CommonListAdapter adapter;
	private Context mContext;
	private HttpUtils httpUtils;
	private String title;
	private View layout_no_net, layout_loading;

	/**
	 * Set by onScroll to the count of rows up to the last visible one, so it equals infos.size()
	 * when the bottom row is on screen.
	 */
	private int lastItem;

	/**
	 * showMore records whether the last parsed page was below the server's page count; isLoading
	 * keeps the scroll handler from starting overlapping requests.
	 */
	private boolean showMore = false, isLoading = false;

	/**
	 * One-based page index, raised before each next-page request and lowered again when that
	 * request fails.
	 */
	private int pagecount = 1;

	/**
	 * Holds the most recent request URL so the retry button can resend it.
	 */
	private String url = BASE_URL;

	private TextView tv_title;

	/**
	 * The same list object is handed to the adapter, so changes here show up after
	 * notifyDataSetChanged; after each successful load its last element is a More or End marker.
	 */
	private ArrayList<BaseEntity> infos = new ArrayList<BaseEntity>();

	/**
	 * NEW_TASK allows starting from a non-activity context; CLEAR_TOP removes screens above an
	 * existing instance of this one.
	 */
	public static void actionAppDetailActivity(Context context, String title) {
		Intent sIntent = new Intent(context, StrategyActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sIntent.putExtra("title", title);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.layout_strategy_listview);
		title = getIntent().getStringExtra("title");
		// For example, title "A B" gives a URL ending in "c=A+B&pageindex=1".
		url = url + URLEncoder.encode(title) + "&pageindex=" + pagecount;
		// 5000 ms timeout for requests.
		httpUtils = new HttpUtils(5000);
		findViewById();
		// Offline start hides the spinner and shows the no-network layout, whose btn_set_net
		// button retries.
		if (NetworkStatus.getInstance().isConnected()) {
			loadList(url);
		} else {
			layout_loading.setVisibility(View.GONE);
			layout_no_net.setVisibility(View.VISIBLE);
		}

	}

	private void findViewById() {
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnScrollListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title + "-攻略库");
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_search).setOnClickListener(this);
		findViewById(R.id.btn_set_net).setOnClickListener(this);
		layout_no_net = findViewById(R.id.layout_no_net);
		layout_loading = findViewById(R.id.layout_loading);

		adapter = new CommonListAdapter(mContext, infos);
		mListView.setAdapter(adapter);
	}

	@Override
	protected void onConnectionStateChanged(int state) {
		super.onConnectionStateChanged(state);
		if (isNetWorkConnect()) {

		}
	}

	private void loadList(String url) {
		// Set before sending so a scroll that stops during the request does not queue a second
		// one.
		isLoading = true;
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject object = new JSONObject(responseInfo.result);
					int code = object.getInt("code");
					if (code == 1) {
						// Drops the More/End marker left by the previous page before new entries
						// are appended; on the first page the list is empty and nothing is
						// removed.
						if (infos.size() != 0)
							infos.remove(infos.size() - 1); // 去掉正在加载更多
						layout_loading.setVisibility(View.GONE);
						// Total page count reported by the server, compared against pagecount
						// below.
						int count = object.getInt("pagecount");

						JSONArray array = new JSONArray(object.getString("list"));
						for (int i = 0; i < array.length(); i++) {
							JSONObject object2 = array.getJSONObject(i);
							AppForStrategy info = new AppForStrategy();
							// Entries lacking a package name or download URL are skipped; a key
							// that is absent altogether makes getString throw, which ends parsing
							// of the whole page in the catch.
							if (TextUtils.isEmpty(object2
									.getString("packagename"))
									|| TextUtils.isEmpty(object2
											.getString("androidurl")))
								continue;
							info.setPackagename(object2.getString("packagename"));
							info.setGamecode(object2.getInt("gamecode"));
							info.setGamename(object2.getString("gamename"));
							info.setIconUrl(object2.getString("icon"));
							info.setDesc(object2.getString("desc"));
							info.setApkUrl(object2.getString("androidurl"));
							info.setStar(object2.getInt("star"));
							infos.add(info);
							// Decided per kept entry, so a page whose entries are all skipped
							// keeps the previous value. Example: pagecount 2 with count 3 gives a
							// More row; pagecount 3 gives End.
							if (pagecount < count) {
								showMore = true;
							} else {
								showMore = false;
							}
						}
						if (showMore) {
							infos.add(new More());
						} else {
							infos.add(new End());
						}
						adapter.notifyDataSetChanged();
					}
					// A code other than 1 leaves the list untouched but still clears the flag so
					// scrolling can try again.
					isLoading = false;
				} catch (JSONException e) {
					e.printStackTrace();
					isLoading = false;

				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Rolls the counter back so the next bottom scroll asks for the same page again;
				// page 1 is never lowered below 1.
				if (pagecount > 1)
					pagecount--;
				isLoading = false;
			}
		});
	}

	/** 是否小屏幕 */
	public boolean isSmallScreen() {
		Display mDisplay = getWindowManager().getDefaultDisplay();
		return mDisplay.getWidth() < 720;
	}

	/**
	 * Cached in each game row's tag so child views are looked up only when the row is first
	 * inflated.
	 */
	class AppViewHolder {
		View ll_root;
		ImageView iv_icon;
		TextView tv_name, tv_classify;
		RatingBar ratingBar, ratingBar2;
		private ListItemButton button;
		private TextView tv_description;
	}

	/**
	 * Maps AppForStrategy, More and End entries to three row layouts.
	 */
	class CommonListAdapter extends BaseAdapter implements OnClickListener {

		private final int VIEW_TYPE_APP = 0;
		private final int VIEW_TYPE_MORE = 1;
		private final int VIEW_TYPE_END = 2;

		private ArrayList<BaseEntity> mList = new ArrayList<BaseEntity>();
		private Context context;
		private DisplayImageOptions mAppDisplayImageOptions;

		public CommonListAdapter(Context context,
				ArrayList<BaseEntity> entities) {
			this.context = context;
			this.mList = entities;

			mAppDisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_icon_loading)
					.showImageOnFail(R.drawable.ic_icon_loading)
					.cacheInMemory(true).cacheOnDisc(true).build();
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public BaseEntity getItem(int position) {
			return mList == null || getCount() <= 0
					|| position >= mList.size() ? null : mList.get(position);
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns, so the list only recycles a row into
			// a position of the same type.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			BaseEntity entity = getItem(position);
			if (entity instanceof AppForStrategy)
				return VIEW_TYPE_APP;
			else if (entity instanceof More)
				return VIEW_TYPE_MORE;
			else if (entity instanceof End)
				return VIEW_TYPE_END;
			else
				return super.getItemViewType(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BaseEntity info = getItem(position);
			View view;
			// Because recycling is per view type, each bind method may reuse the convertView it
			// receives.
			switch (getItemViewType(position)) {
			case VIEW_TYPE_APP:
				view = bindAppView(position, info, convertView);
				break;
			case VIEW_TYPE_MORE:
				view = bindMoreView((More) info, convertView);
				break;
			case VIEW_TYPE_END:
				view = bindEndView(convertView);
				break;
			default:
				view = new View(mContext);
				break;
			}
			return view;
		}

		private View bindEndView(View convertView) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.layout_list_end,
						null);
			}
			return convertView;
		}

		private View bindMoreView(More info, View convertView) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.list_item_more,
						null);
			}
			return convertView;
		}

		/**
		 * Inflates the game row once and stores its children in a holder; recycled rows fetch the
		 * holder from the tag.
		 */
		private View bindAppView(int position, Object info, View convertView) {
			AppViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.list_item_game,
						null);
				holder = new AppViewHolder();
				holder.ll_root = convertView.findViewById(R.id.ll_root);
				holder.iv_icon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_description = (TextView) convertView
						.findViewById(R.id.tv_description);
				holder.ratingBar = (RatingBar) convertView
						.findViewById(R.id.ratingbar);
				holder.ratingBar2 = (RatingBar) convertView
						.findViewById(R.id.ratingbar2);

				holder.button = (ListItemButton) convertView
						.findViewById(R.id.btn_manager);
				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}
			AppForStrategy appInfo = (AppForStrategy) info;
			holder.button.setText("详情");
			holder.button.setOnClickListener(this);
			ImageLoader.getInstance().displayImage(appInfo.getIconUrl(),
					holder.iv_icon, mAppDisplayImageOptions,
					SettingInfo.getInstance().provinceTraffic);
			holder.tv_name.setText(appInfo.getGamename());
			holder.tv_description.setText(Html.fromHtml(appInfo.getDesc()));
			// Star is halved for the rating bar: a star of 7 shows 3.5.
			holder.ratingBar.setRating((float) appInfo.getStar() / 2);
			holder.ratingBar2.setRating((float) appInfo.getStar() / 2);
			// Only one of the two bars is visible: narrow screens show ratingBar2, others show
			// ratingBar.
			holder.ratingBar.setVisibility(isSmallScreen() ? View.GONE
					: View.VISIBLE);
			holder.ratingBar2.setVisibility(isSmallScreen() ? View.VISIBLE
					: View.GONE);
			holder.tv_description.setVisibility(View.VISIBLE);
			// The tag carries the entry so the shared click handler knows which game was tapped.
			holder.button.setTag(appInfo);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Reads the entry back from the button tag, opens the detail screen with its game
			// code, name, APK URL and package name, then logs an analytics event.
			BaseEntity appinfo = (BaseEntity) v.getTag();
			switch (v.getId()) {
			case R.id.btn_manager:
				AppForStrategy app = (AppForStrategy) appinfo;
				StrategyDetailActivity.actionStrategyDetailActivity(context,
						app.getGamecode(), app.getGamename(), app.getApkUrl(),
						app.getPackagename());
				MobclickAgent.onEvent(context,
						"game_strategy_detail_to_detail");
				break;
			}

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires only when scrolling stops with the last row on screen. Example: 20 rows, first
		// visible 14, 6 visible gives lastItem 20, so the next page loads if showMore is set.
		if (lastItem == infos.size() && scrollState == SCROLL_STATE_IDLE
				&& !isLoading) {
			if (showMore) { // 判断是否需要加载更多
				pagecount++;
				// Rebuilt from BASE_URL each time, so page parameters never pile up in the string.
				url = BASE_URL + URLEncoder.encode(title) + "&pageindex=" + pagecount;
				loadList(url);

			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_search:
			SearchActivity.actionSearchActivity(this, "");
			MobclickAgent.onEvent(this, "game_strategy_detail_to_search");
			break;
		// Resends url, which is the last requested page, including one whose request failed.
		case R.id.btn_set_net:
			if (NetworkStatus.getInstance().isConnected()) {
				layout_no_net.setVisibility(View.GONE);
				layout_loading.setVisibility(View.VISIBLE);
				loadList(url);
			} else {
				layout_no_net.setVisibility(View.VISIBLE);
				layout_loading.setVisibility(View.GONE);
			}
			break;
		}

	}

}
