/*
 * Shows a header image and a two-column list of image tiles, both built from a bundled asset JSON,
 * plus a start button that launches, installs or downloads one APK. loadList fills infos, which
 * MyAdapter shares and draws two per row. Tapping a tile opens GameDetailActivity. The start
 * button launches the package if it is installed, installs the finished APK if it is on storage,
 * and otherwise downloads it to a ".tmp" file through Util.addNewDownload. The download can be
 * paused with the same button and is cancelled in onDestroy.
 */
package com.main.apps.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.main.apps.activity.GameDetailActivity;
import com.main.apps.entity.ClassifyMain;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.NetworkStatus;
import com.main.apps.util.PackageUtil;
import com.main.apps.util.Util;
import com.main.apps.view.BaseListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPageFragment extends BaseListFragment implements View.OnClickListener {
	private DisplayImageOptions mSubjectImageOptions;
	private ListView mListView;
	private ImageView iv_head;
	private ArrayList<ClassifyMain> infos;
	private MyAdapter adapter;
	private Context context;
	private Button iv_start;
	/**
	 * True from loading() until the download succeeds, fails, is paused by the start button, or
	 * the fragment is destroyed. The start button branches on it.
	 */
	private boolean isLoading = false;
	private LinearLayout layout_loading;
	private View sView;

	private TextView mNoContentTextView;
	private View mNoNetView;
	private View mNoContentView;
	private View mLoadingView;

	public MainPageFragment() {
	}

	/**
	 * Tile image size, computed once in the MyAdapter constructor and applied to both image views
	 * of each new row.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Filled from data.json by loadList. imgs and imgsdescription are comma-separated lists,
	 * apkname builds the target path and apkurl is the download source.
	 */
	private String imgs;
	private String imgsdescription;
	private String apkname;
	private String apkurl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		sView = inflater.inflate(R.layout.layout_main_page, container, false);
		return sView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = mActivity;
		infos = new ArrayList<ClassifyMain>();
		mSubjectImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_subject_loading)
				.showImageOnFail(R.drawable.ic_subject_loading).cacheInMemory(true).cacheOnDisc(true).build();
		mListView = (ListView) sView.findViewById(R.id.lv_main);
		iv_head = (ImageView) sView.findViewById(R.id.subject_imageview);
		ImageLoader.getInstance().displayImage("assets://data/img/head.jpg", iv_head, mSubjectImageOptions,
				SettingInfo.getInstance().provinceTraffic);
		iv_start = (Button) sView.findViewById(R.id.iv_start);
		iv_start.setOnClickListener(this);
		layout_loading = (LinearLayout) sView.findViewById(R.id.layout_loading);
		mNoNetView = sView.findViewById(R.id.layout_no_net);
		mLoadingView = sView.findViewById(R.id.layout_loading);
		mNoContentView = sView.findViewById(R.id.layout_no_content);
		mNoContentTextView = (TextView) mNoContentView.findViewById(R.id.text_no_content);

		mNoContentView.findViewById(R.id.btn_reload).setOnClickListener(this);
		getView().findViewById(R.id.btn_set_net).setOnClickListener(this);
		adapter = new MyAdapter(context, infos);

		mListView.setAdapter(adapter);
		// The tile list comes from local assets, so the loading layout is hidden straight away.
		layout_loading.setVisibility(View.GONE);
		loadList();
	}

	/**
	 * Each call appends to infos without clearing it, including the call made by the reload
	 * button.
	 */
	private void loadList() {
		try {
			String str = Util.readTextFromAssert(context, "data.json");
			JSONObject object = new JSONObject(str);
			imgs = object.getString("imgs");
			imgsdescription = object.getString("imgsdescription");
			apkname = object.getString("apkname");
			apkurl = object.getString("apkurl");
			// Images and descriptions are paired by index: imgs "a.jpg,b.jpg" with descriptions
			// "A,B" gives the items (a.jpg, A) and (b.jpg, B). The item count follows imgs.
			String imgStr[] = imgs.split(",");
			String imgDes[] = imgsdescription.split(",");
			for (int i = 0; i < imgStr.length; i++) {
				ClassifyMain info = new ClassifyMain();
				info.setImgPath(imgStr[i]);
				info.setTv_des(imgDes[i]);
				infos.add(info);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by the start-button click and read later by loading() and its callbacks, so loading()
	 * depends on onClick having run first.
	 */
	String fileName;
	String fileBuffer;
	File file;
	class MyAdapter extends BaseAdapter implements View.OnClickListener {
		private Context context;
		private ArrayList<ClassifyMain> list;
		private DisplayImageOptions mDisplayImageOptions;

		/**
		 * A throwaway row is inflated only to read its paddings and margins. Example: a width of
		 * 1080, row padding 10+10, tile padding 5+5 and margins 5+5 gives (1080-20)/2 - 10 - 10 =
		 * 510 wide and 255 high.
		 */
		public MyAdapter(Context context, ArrayList<ClassifyMain> list) {
			this.context = context;
			this.list = list;
			mDisplayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_subject_loading)
					.showImageOnFail(R.drawable.ic_subject_loading).cacheInMemory(true).cacheOnDisc(true).build();

			View contentView = View.inflate(context, R.layout.list_item_double_main, null);
			View itemClassify = contentView.findViewById(R.id.layout_left);
			// 计算宽度，动态设置宽度，是高度正好是宽度一半
			int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
			LinearLayout.LayoutParams sLayoutParams2 = (LinearLayout.LayoutParams) itemClassify.getLayoutParams();
			mWidth = (displayWidth - contentView.getPaddingLeft() - contentView.getPaddingRight()) / 2
					- itemClassify.getPaddingLeft() - itemClassify.getPaddingRight() - sLayoutParams2.leftMargin
					- sLayoutParams2.rightMargin;
			mHeight = mWidth / 2;
		}

		@Override
		public int getCount() {
			// Rows are the item count halved and rounded up: 5 items give 3 rows, with the last
			// right cell empty.
			int count = 0;
			if (list == null) {
				return count;
			}
			int listCount = list.size();
			if (listCount % 2 == 0) {
				count = listCount / 2;
			} else {
				count = listCount / 2 + 1;
			}
			return count;
		}

		/**
		 * Appends to the shared list rather than replacing it.
		 */
		public void addAll(ArrayList<ClassifyMain> list2) {
			list.addAll(list2);
			notifyDataSetChanged();
		}

		@Override
		public ClassifyMain getItem(int position) {
			ClassifyMain sClassifyInfo = null;
			// Returns null past the end, which getView uses to detect a missing right cell.
			if (list == null || position >= list.size()) {
				return sClassifyInfo;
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
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder sViewHolder;
			if (contentView == null) {
				contentView = View.inflate(context, R.layout.list_item_double_main, null);
				sViewHolder = new ViewHolder();
				sViewHolder.layoutClassify1 = contentView.findViewById(R.id.layout_left);
				sViewHolder.layoutClassify2 = contentView.findViewById(R.id.layout_right);
				sViewHolder.ivIcon1 = (ImageView) contentView.findViewById(R.id.iv_icon_left);
				sViewHolder.ivIcon2 = (ImageView) contentView.findViewById(R.id.iv_icon_right);
				sViewHolder.tvName1 = (TextView) contentView.findViewById(R.id.tv_name_left);
				sViewHolder.tvName2 = (TextView) contentView.findViewById(R.id.tv_name_right);

				// The size is applied only when a row is first inflated. Recycled rows keep the
				// size they were given.
				ViewGroup.LayoutParams sLayoutParams1 = sViewHolder.ivIcon1.getLayoutParams();
				sLayoutParams1.width = mWidth;
				sLayoutParams1.height = mHeight;

				ViewGroup.LayoutParams sLayoutParams2 = sViewHolder.ivIcon2.getLayoutParams();
				sLayoutParams2.width = mWidth;
				sLayoutParams2.height = mHeight;

				contentView.setTag(sViewHolder);
			} else {
				sViewHolder = (ViewHolder) contentView.getTag();
			}

			// Row p shows items 2p and 2p+1, so row 1 holds items 2 and 3.
			ClassifyMain sClassifyInfo1 = getItem(2 * position);
			ClassifyMain sClassifyInfo2 = getItem(2 * position + 1);

			if (sClassifyInfo1 != null) {
				sViewHolder.layoutClassify1.setVisibility(View.VISIBLE);
				sViewHolder.layoutClassify1.setTag(2 * position);
				sViewHolder.layoutClassify1.setOnClickListener(this);
				sViewHolder.tvName1.setText(sClassifyInfo1.getTv_des());
				ImageLoader.getInstance().displayImage("assets://data/climg/" + sClassifyInfo1.getImgPath(),
						sViewHolder.ivIcon1, mDisplayImageOptions, SettingInfo.getInstance().provinceTraffic);
			} else {
				// INVISIBLE rather than GONE keeps the empty cell's space, so the remaining tile
				// stays at half the row width.
				sViewHolder.layoutClassify1.setVisibility(View.INVISIBLE);
			}

			if (sClassifyInfo2 != null) {
				sViewHolder.layoutClassify2.setVisibility(View.VISIBLE);
				sViewHolder.layoutClassify2.setTag(2 * position + 1);
				sViewHolder.layoutClassify2.setOnClickListener(this);
				sViewHolder.tvName2.setText(sClassifyInfo2.getTv_des());
				ImageLoader.getInstance().displayImage("assets://data/climg/" + sClassifyInfo2.getImgPath(),
						sViewHolder.ivIcon2, mDisplayImageOptions, SettingInfo.getInstance().provinceTraffic);
			} else {
				sViewHolder.layoutClassify2.setVisibility(View.INVISIBLE);
			}
			return contentView;
		}

		@Override
		public void onClick(View v) {
			int position;
			position = (Integer) v.getTag();
			ClassifyMain sClassifyMain = adapter.getItem(position);
			if (sClassifyMain != null) {
				// The image name minus ".jpg" is passed as the identifier, so "x.jpg" becomes "x".
				GameDetailActivity.actionAppDetailActivity(context,
						sClassifyMain.getImgPath().replace(".jpg", ""), sClassifyMain.getTv_des());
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
		case R.id.iv_start:
			// Paths are recomputed on every click from apkname. The temp path is the final path
			// plus ".tmp".
			fileName = getFileName();
			fileBuffer = fileName + ".tmp";
			file = new File(fileName);
			// An installed package is launched and an analytics event is recorded. Only otherwise
			// is the file or a download considered.
			if (PackageUtil.isInstalledApk("com.tencent.pao")) {
				PackageUtil.startApp("com.tencent.pao");
				MobclickAgent.onEvent(context, "click_game_setup");
			} else {
				if (file.exists()) {
					Util.installApk(new File(fileName), this.context);
				} else {
					if (!isLoading) {
						if (isNetWorkConnect()) {
							NetworkStatus sNetworkStatus = NetworkStatus.getInstance();
							// A network state of 1 starts the download immediately. Any other
							// connected state first asks for confirmation through dialog().
							if (sNetworkStatus.getNetWorkState() == 1) {
								loading();
							} else {
								dialog();
							}
						} else {
							showToast(R.string.net_unconnect);
						}
					} else {
						// Pressing during a download pauses it: the flag is cleared, the handler
						// is cancelled and the label changes. The next press goes through the
						// network checks again and calls loading().
						isLoading = false;
						if (handler != null) {
							handler.cancel();
						}
						iv_start.setText(R.string.btn_goon);
					}
				}
			}
			break;
		case R.id.btn_reload:
			mNoContentView.setVisibility(View.GONE);
			loadList();
			break;
		case R.id.btn_set_net:
			Util.startSettings(mActivity);
			break;
		}
	}

	/**
	 * OK dismisses the dialog and starts loading(). Cancel only dismisses it.
	 */
	private void dialog() {
		AlertDialog.Builder sBuilder = new AlertDialog.Builder(getActivity());
		Resources sResources = getActivity().getResources();
		sBuilder.setMessage(sResources.getString(R.string.dialog_message_wwb));
		sBuilder.setTitle(sResources.getString(R.string.dialog_alert_wwb));
		sBuilder.setPositiveButton(sResources.getString(R.string.dialog_ok_wwb), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				loading();
			}
		});
		sBuilder.setNegativeButton(sResources.getString(R.string.dialog_cancel_wwb),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		sBuilder.create().show();
	}

	HttpHandler<File> handler;
	File tmpFile;

	private void loading() {
		// The download is written under the ".tmp" name, so an unfinished file never satisfies the
		// file.exists() check in onClick.
		tmpFile = new File(fileBuffer);
		RequestCallBack<File> callBack = new RequestCallBack<File>() {

			@Override
			public void onFailure(HttpException error, String arg1) {
				isLoading = false;
				// A failed download removes the partial temp file and resets the button label.
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				iv_start.setText(R.string.btn_start_wwb);

			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// Multiplying before dividing keeps the integer percentage: 512 of 2048 bytes
				// gives 51200/2048 = 25, shown as "25%".
				long shu = 100 * current / total;
				iv_start.setText(shu + "%");
			}

			@Override
			public void onSuccess(ResponseInfo<File> arg0) {
				// The finished temp file is renamed to the final path before installing from that
				// path.
				tmpFile.renameTo(file);
				Util.installApk(new File(fileName), context);
				isLoading = false;
				iv_start.setText(R.string.btn_start_wwb);
				MobclickAgent.onEvent(context, "click_game_daowload");
			}
		};
		isLoading = true;
		iv_start.setText("正在连接");
		// The handler is kept so the start button and onDestroy can cancel the download.
		handler = Util.addNewDownload(apkurl, fileBuffer, callBack, context);
		showToast(R.string.download_state_downloading);
	}

	private String getFileName() {
		return Util.getSDPath(context) + "/" + apkname + ".apk";
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight download so its callbacks do not keep running after the fragment is
		// destroyed.
		if (isLoading) {
			isLoading = false;
			if (handler != null) {
				handler.cancel();
			}
		}
		super.onDestroy();
	}
}
