/*
 * Shows a guide page for one game: a header image, a two-column grid of guide categories fetched
 * over HTTP, and a button that launches, installs or downloads the game's APK. The launchers put a
 * gamecode, a name and optionally an apk url and package name into the intent. onCreate builds the
 * views and adapter before initData reads these extras and, when a gamecode is present, sends two
 * independent GET requests. The list request fills the infos list, which the adapter shares, and
 * tapping a grid cell opens GameStrategyActivity for that category. Download state is kept in
 * isLoading, handler, file and tmpFile, which the button handler, the download callback and
 * onDestroy all share.
 */
package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apple.gl.knifetower.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.main.apps.entity.ClassifyMain;
import com.main.apps.entity.SettingInfo;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyDetailActivity extends BaseActivity implements OnClickListener {
	private ListView mListView;
	private ImageView iv_head;
	private MyAdapter adapter;
	/**
	 * Cell image size in pixels, computed once in MyAdapter's constructor and applied to every row
	 * the adapter inflates.
	 */
	private int mWidth, mHeight;
	private DisplayImageOptions mSubjectImageOptions;
	private HttpUtils httpUtils;
	private String headUrl = "http://api.gamehub.example/api.aspx?m=s&gamecode=";
	private String listUrl = "http://api.gamehub.example/api.aspx?m=z&gamecode=";
	private TextView tvTitle;
	/**
	 * The same list instance the adapter holds, so appending here and calling notifyDataSetChanged
	 * is enough to update the grid.
	 */
	private ArrayList<ClassifyMain> infos;
	private Context context;
	private View layoutLoding;
	private Button btn_start;
	/**
	 * True from the start of a download until it succeeds, fails, is paused by a second tap, or
	 * the activity is destroyed; it decides whether a tap on the button starts or cancels a
	 * download.
	 */
	private boolean isLoading = false;
	private String apkurl;
	/**
	 * file is the final .apk path; tmpFile is the .tmp path the download writes into until it is
	 * renamed on success.
	 */
	File file, tmpFile;
	HttpHandler<File> handler = null;
	private String pkgname;

	public static void actionStrategyDetailActivity(Context context, int gamecode,
			String gamename) {
		Intent sIntent = new Intent(context, StrategyDetailActivity.class);
		sIntent.putExtra("gamecode", gamecode);
		sIntent.putExtra("gamename", gamename);
		context.startActivity(sIntent);
	}

	public static void actionStrategyDetailActivity(Context context, int gamecode,
			String gamename, String apkurl) {
		Intent sIntent = new Intent(context, StrategyDetailActivity.class);
		sIntent.putExtra("gamecode", gamecode);
		sIntent.putExtra("gamename", gamename);
		sIntent.putExtra("apkurl", apkurl);
		context.startActivity(sIntent);
	}
	public static void actionStrategyDetailActivity(Context context, int gamecode,
			String gamename, String apkurl,String pkgname) {
		Intent sIntent = new Intent(context, StrategyDetailActivity.class);
		sIntent.putExtra("gamecode", gamecode);
		sIntent.putExtra("gamename", gamename);
		sIntent.putExtra("apkurl", apkurl);
		sIntent.putExtra("pkgname", pkgname);
		context.startActivity(sIntent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_strategy_page);
		context = this;
		infos = new ArrayList<ClassifyMain>();
		httpUtils = new HttpUtils(5000);
		mSubjectImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_subject_loading)
				.showImageOnFail(R.drawable.ic_subject_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
		// Must run before initData, which writes to tvTitle and starts requests whose callbacks
		// use the adapter and the loading view.
		findViewbyId();
		initData();
	}

	private void initData() {
		String name = getIntent().getStringExtra("gamename");
		tvTitle.setText(name + "攻略");
		// -1 is the default when the gamecode extra is absent; in that case no request is sent and
		// the loading view stays on screen.
		int gamecode=getIntent().getIntExtra("gamecode", -1);
		apkurl=getIntent().getStringExtra("apkurl");
		pkgname=getIntent().getStringExtra("pkgname");
		if(gamecode!=-1){
			getHeadImg(headUrl+gamecode);
			getListViewData(listUrl+gamecode);
		}
		
	}

	private void getHeadImg(String url) {
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jobj = new JSONObject(responseInfo.result);
					JSONArray array = jobj.getJSONArray("list");
					// Only the first entry's img is used; an empty list leaves the header image as
					// it is, and a missing img key throws into the catch below.
					if (array.length() != 0) {
						JSONObject object = array.getJSONObject(0);
						String imgpath = object.getString("img");
						ImageLoader.getInstance().displayImage(imgpath,
								iv_head, mSubjectImageOptions,
								SettingInfo.getInstance().provinceTraffic);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}

		});
	}

	private void getListViewData(String url) {
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jobj = new JSONObject(responseInfo.result);
					int code = jobj.getInt("code");
					// The loading view is hidden only when code is 1; any other code, or a parse
					// error, leaves it showing with an empty grid.
					if (1 == code) {
						layoutLoding.setVisibility(View.GONE);
						JSONArray array = jobj.getJSONArray("list");
						// A JSONException partway through keeps the entries already added but
						// skips the notifyDataSetChanged call below.
						for(int i=0;i<array.length();i++){
							ClassifyMain info = new ClassifyMain();
							JSONObject object = array.getJSONObject(i);
							info.setClassCode(object.getInt("RaidersClassCode"));
							info.setImgPath(object.getString("RaidersClassImg"));
							info.setTv_des(object.getString("RaidersClassName"));
							infos.add(info);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure the loading view is hidden without any message, leaving the grid
				// empty.
				layoutLoding.setVisibility(View.GONE);

			}

		});
	}

	private void findViewbyId() {
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_search).setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		btn_start=(Button)findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
		layoutLoding=findViewById(R.id.layout_loading);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		mListView = (ListView) findViewById(R.id.lv_strategy);
		// infos was created in onCreate before this call, so the adapter and the activity share
		// one list.
		adapter = new MyAdapter(context, infos);
		mListView.setAdapter(adapter);
	}

	/**
	 * Each list row shows two categories side by side: row p shows items 2p and 2p+1.
	 */
	class MyAdapter extends BaseAdapter implements OnClickListener {
		private ArrayList<ClassifyMain> list;
		private Context context;
		private DisplayImageOptions mDisplayImageOptions;

		public MyAdapter(Context context, ArrayList<ClassifyMain> list) {
			this.context = context;
			this.list = list;
			mDisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_subject_loading)
					.showImageOnFail(R.drawable.ic_subject_loading).cacheInMemory(true)
					.cacheOnDisc(true).build();
			// Inflates a throwaway row only to read its paddings and margins for the cell-width
			// formula.
			View convertView = View.inflate(context,R.layout.list_item_double_main, null);
			View itemClassify = convertView.findViewById(R.id.layout_left);
			int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
			LinearLayout.LayoutParams sLayoutParams1 = (LinearLayout.LayoutParams) itemClassify.getLayoutParams();
			// Example: display 1080, row padding 10+10, item padding 5+5, margins 4+4 gives
			// (1080-20)/2 - 10 - 8 = 512, so the height is 256.
			mWidth = (displayWidth - convertView.getPaddingLeft()
					- convertView.getPaddingRight()) / 2
					- itemClassify.getPaddingLeft() - itemClassify.getPaddingRight()
					- sLayoutParams1.leftMargin - sLayoutParams1.rightMargin;
			mHeight = mWidth / 2;
		}

		@Override
		public int getCount() {
			int size = 0;
			if (list == null) {
			} else {
				size = list.size();
				// Row count is the item count divided by two, rounded up: 5 items give 3 rows, the
				// last holding only a left cell; 0 items give 0 rows.
				size = size % 2 == 0 ? (size / 2) : (size / 2 + 1);
			}
			return size;
		}

		public void addAll(ArrayList<ClassifyMain> list) {
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public ClassifyMain getItem(int position) {
			// Takes an item index, not a row index, and returns null past the end; getView uses
			// that null to hide the right cell of an odd final row.
			if (list == null || position >= list.size()) {
				return null;
			}
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder sViewHolder;
			// Sizes are applied only when a row is inflated; recycled rows keep the sizes they got
			// then.
			if (convertView == null) {
				convertView = View.inflate(context,R.layout.list_item_double_main, null);
				sViewHolder = new ViewHolder();
				sViewHolder.layoutClassify1 = convertView.findViewById(R.id.layout_left);
				sViewHolder.layoutClassify2 = convertView.findViewById(R.id.layout_right);
				sViewHolder.ivIcon1 = (ImageView) convertView.findViewById(R.id.iv_icon_left);
				sViewHolder.ivIcon2 = (ImageView) convertView.findViewById(R.id.iv_icon_right);
				sViewHolder.tvName1 = (TextView) convertView.findViewById(R.id.tv_name_left);
				sViewHolder.tvName2 = (TextView) convertView.findViewById(R.id.tv_name_right);
				ViewGroup.LayoutParams sLayoutParams1 = sViewHolder.ivIcon1.getLayoutParams();
				sLayoutParams1.width = mWidth;
				sLayoutParams1.height = mHeight;
				ViewGroup.LayoutParams sLayoutParams2 = sViewHolder.ivIcon2.getLayoutParams();
				sLayoutParams2.width = mWidth;
				sLayoutParams2.height = mHeight;
				convertView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder) convertView.getTag();
			}
			ClassifyMain sClassifyInfo1 = getItem(position * 2);
			ClassifyMain sClassifyInfo2 = getItem(position * 2 + 1);
			if (sClassifyInfo1 != null) {
				sViewHolder.layoutClassify1.setVisibility(View.VISIBLE);
				// The item index stored in the tag is what onClick reads back.
				sViewHolder.layoutClassify1.setTag(position * 2);
				sViewHolder.layoutClassify1.setOnClickListener(this);
				sViewHolder.tvName1.setText(sClassifyInfo1.getTv_des());
				ImageLoader.getInstance().displayImage(
						sClassifyInfo1.getImgPath(), sViewHolder.ivIcon1,
						mDisplayImageOptions,
						SettingInfo.getInstance().provinceTraffic);
			} else {
				sViewHolder.layoutClassify1.setVisibility(View.INVISIBLE);
			}

			if (sClassifyInfo2 != null) {
				sViewHolder.layoutClassify2.setVisibility(View.VISIBLE);
				sViewHolder.layoutClassify2.setTag(position * 2 + 1);
				sViewHolder.layoutClassify2.setOnClickListener(this);
				sViewHolder.tvName2.setText(sClassifyInfo2.getTv_des());
				ImageLoader.getInstance().displayImage(
						sClassifyInfo2.getImgPath(), sViewHolder.ivIcon2,
						mDisplayImageOptions,
						SettingInfo.getInstance().provinceTraffic);
			} else {
				// INVISIBLE keeps the empty cell's space in the layout.
				sViewHolder.layoutClassify2.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {

			// Looks the item up through the activity's adapter field, which refers to this same
			// adapter instance.
			int position = (Integer) v.getTag();
			ClassifyMain sClassifyMain = adapter.getItem(position);
			if (sClassifyMain != null) {
				GameStrategyActivity.actionAppDetailActivity(context,
						sClassifyMain.getClassCode(),sClassifyMain.getTv_des());
			}

		}

		class ViewHolder {
			View layoutClassify1;
			View layoutClassify2;
			ImageView ivIcon1;
			ImageView ivIcon2;
			TextView tvName1;
			TextView tvName2;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_search:
			SearchActivity.actionSearchActivity(this, "");
			MobclickAgent.onEvent(context, "strategy_app_detail_to_search");
			break;
		case R.id.btn_start:
			
			// Both paths are built before the check below, so they can contain "null" when pkgname
			// is missing; they are used only after that check passes.
			String filePath = Util.getSDPath(context) + "/" + pkgname + ".apk";
			String fileBuffer = filePath + ".tmp";
			// Without both an apk url and a package name the button does nothing and no event is
			// logged.
			if (TextUtils.isEmpty(apkurl) || TextUtils.isEmpty(pkgname))
				break;
			MobclickAgent.onEvent(context, "strategy_app_detail_to_start");
			file = new File(filePath);
			// Checks in order: launch if installed, else install an already downloaded apk, else
			// start or pause a download.
			if (PackageUtil.isInstalledApk(pkgname)) {
				PackageUtil.startApp(pkgname);
			} else if (file.exists()) {
				Util.installApk(new File(filePath), context);
			} else {
				if (!isLoading) {
					if (isNetWorkConnect()) {
						tmpFile = new File(fileBuffer);
						RequestCallBack<File> callback = new RequestCallBack<File>() {

							public void onFailure(HttpException error, String msg) {
								Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
								isLoading = false;
								// Removes the partial .tmp file so a later tap starts from
								// nothing.
								if (tmpFile.exists())
									tmpFile.delete();
								btn_start.setText(R.string.btn_start_wwb);
							}

							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
								// Shows whole percent: 3,000,000 of 12,000,000 bytes gives "25%".
								btn_start.setText((100 * current) / total
										+ "%");
							}

							@Override
							public void onSuccess(ResponseInfo<File> info) {
								// 修改tmp的文件名
								tmpFile.renameTo(file);
								Util.installApk(new File(filePath), context);
								isLoading = false;
								btn_start.setText(R.string.btn_start_wwb);
							}

						};
						isLoading = true;
						btn_start.setText("正在连接");
						// The handler is kept so that a second tap or onDestroy can cancel this
						// request.
						handler = Util.addNewDownload(apkurl, fileBuffer,callback, context);
						showToast(R.string.download_state_downloading);
					} else {
						showToast(R.string.net_unconnect);
					}
				} else {
					// A tap while loading cancels the request and switches the button to the
					// btn_goon label.
					isLoading = false;
					if (handler != null) {
						handler.cancel();
					}
					btn_start.setText(R.string.btn_goon);
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a download still running when the screen closes.
		if (isLoading) {
			isLoading = false;
			if (handler != null) {
				handler.cancel();
			}
		}
		super.onDestroy();
	}
}
