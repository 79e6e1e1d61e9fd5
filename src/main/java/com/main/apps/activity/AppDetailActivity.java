package com.main.apps.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.main.apps.download.DownloadService;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.BaseEntity;
import com.main.apps.entity.CourseInfo;
import com.main.apps.entity.DownloadTask;
import com.main.apps.entity.SettingInfo;
import com.main.apps.fragment.BaseFragment;
import com.main.apps.net.HttpController;
import com.main.apps.util.ImageLoader;
import com.main.apps.util.PackageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用详情：详情、教程、评论三个标签页
 */
public class AppDetailActivity extends BaseActivity implements View.OnClickListener {
	public static final int TAB_DETAIL = 0;
	public static final int TAB_COURSE = 1;
	public static final int TAB_DISCUSS = 2;
	private static final String[] TAB_TITLES = { "详情", "教程", "评论" };

	private AppInfo mAppInfo;
	private int mPosition;
	private int mContentId;
	private Fragment[] mFragments = new Fragment[3];

	public static void actionAppDetailActivity(Context context, int position, AppInfo appInfo) {
		actionAppDetailActivity(context, position, appInfo, TAB_DETAIL);
	}

	public static void actionAppDetailActivity(Context context, int position, AppInfo appInfo, int tab) {
		Intent sIntent = new Intent(context, AppDetailActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sIntent.putExtra("position", position);
		sIntent.putExtra("appInfo", appInfo);
		sIntent.putExtra("tab", tab);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppInfo = getIntent().getParcelableExtra("appInfo");
		if (mAppInfo == null) {
			mAppInfo = new AppInfo();
		}
		mPosition = getIntent().getIntExtra("position", 0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(mAppInfo.title);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout tabs = new LinearLayout(this);
		for (int i = 0; i < TAB_TITLES.length; i++) {
			Button tab = new Button(this);
			tab.setText(TAB_TITLES[i]);
			tab.setTag(i);
			tab.setOnClickListener(this);
			tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(tabs);
		FrameLayout content = new FrameLayout(this);
		mContentId = savedInstanceState != null ? savedInstanceState.getInt("contentId", View.generateViewId())
				: View.generateViewId();
		content.setId(mContentId);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		showTab(getIntent().getIntExtra("tab", TAB_DETAIL));
	}

	@Override
	public void onClick(View v) {
		showTab((Integer) v.getTag());
	}

	private void showTab(int tab) {
		if (mFragments[tab] == null) {
			mFragments[tab] = tab == TAB_DETAIL ? new AppDetailFragment()
					: tab == TAB_COURSE ? new AppCourseFragment() : new AppDiscussFragment();
			Bundle args = new Bundle();
			args.putParcelable("appInfo", mAppInfo);
			args.putInt("position", mPosition);
			mFragments[tab].setArguments(args);
		}
		getSupportFragmentManager().beginTransaction().replace(mContentId, mFragments[tab]).commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("contentId", mContentId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 3, 0, "分享");
		return true;
	}

	@Override
	public String getAppInformation(int i) {
		return i == 0 ? mAppInfo.title : mAppInfo.apkUrl;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && mFragments[TAB_DISCUSS] != null) {
			((AppDiscussFragment) mFragments[TAB_DISCUSS]).reload();
		}
	}

	static TextView text(Context context, CharSequence s) {
		TextView tv = new TextView(context);
		tv.setText(s);
		tv.setPadding(12, 6, 12, 6);
		return tv;
	}

	/** 详情页：图标、下载按钮、简介、截图、相关应用 */
	public static class AppDetailFragment extends BaseFragment implements View.OnClickListener {
		AppInfo mAppInfo;
		private int mPosition;
		private LinearLayout mLayout;
		private Button mBtnDownload;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mAppInfo = getArguments().getParcelable("appInfo");
			mPosition = getArguments().getInt("position");
			ScrollView scroll = new ScrollView(mActivity);
			mLayout = new LinearLayout(mActivity);
			mLayout.setOrientation(LinearLayout.VERTICAL);
			scroll.addView(mLayout);
			mLayout.addView(text(mActivity, mAppInfo.title));
			HttpController.getInstance().getAppDetailInfo(mAppInfo.sId, new HttpController.HttpListener() {
				@Override
				public void getAppDetailInfoCallBack(final AppInfo item, int progress) {
					if (progress == 100) {
						mUiController.mHandler.post(new Runnable() {
							public void run() {
								showDetail(item);
							}
						});
					}
				}
			});
			return scroll;
		}

		private void showDetail(AppInfo item) {
			if (getActivity() == null) {
				return;
			}
			mLayout.removeAllViews();
			if (item == null) {
				mLayout.addView(text(mActivity, "加载失败"));
				return;
			}
			item.from = mAppInfo.from;
			item.fromId = mAppInfo.fromId;
			item.position = mPosition;
			mAppInfo = item;
			ImageView icon = new ImageView(mActivity);
			mLayout.addView(icon, new LinearLayout.LayoutParams(96, 96));
			ImageLoader.getInstance().displayImage(item.imageUrl, icon, SettingInfo.getInstance().provinceTraffic);
			mLayout.addView(text(mActivity, item.title + "  " + item.versionName));
			mLayout.addView(text(mActivity, item.author + "  " + item.classifyname + "  "
					+ (item.size / 1024) + "KB"));
			mBtnDownload = new Button(mActivity);
			mBtnDownload.setText(PackageUtil.isInstalledApk(item.packageName, item.versionCode) ? "打开" : "下载");
			mBtnDownload.setOnClickListener(this);
			mLayout.addView(mBtnDownload);
			mLayout.addView(text(mActivity, item.descript));
			LinearLayout shots = new LinearLayout(mActivity);
			for (int i = 0; i < item.screenShots.size(); i++) {
				ImageView shot = new ImageView(mActivity);
				shot.setTag(i);
				shot.setOnClickListener(new ScreenshotClickListener(this));
				shots.addView(shot, new LinearLayout.LayoutParams(180, 300));
				ImageLoader.getInstance().displayImage(item.screenShots.get(i).smallImage, shot,
						SettingInfo.getInstance().provinceTraffic);
			}
			HorizontalScrollView shotScroll = new HorizontalScrollView(mActivity);
			shotScroll.addView(shots);
			mLayout.addView(shotScroll);
			HttpController.getInstance().getRelevantAppInfo(item.sId, new HttpController.HttpListener() {
				@Override
				public void getRelevantAppInfoCallBack(final ArrayList<BaseEntity> list, int progress) {
					if (progress == 100 && list != null) {
						mUiController.mHandler.post(new Runnable() {
							public void run() {
								showRelevant(list);
							}
						});
					}
				}
			});
		}

		private void showRelevant(ArrayList<BaseEntity> list) {
			if (getActivity() == null) {
				return;
			}
			mLayout.addView(text(mActivity, "相关应用"));
			for (int i = 0; i < list.size(); i++) {
				final AppInfo app = (AppInfo) list.get(i);
				final int position = i;
				TextView tv = text(mActivity, app.title);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						actionAppDetailActivity(mActivity, position, app);
					}
				});
				mLayout.addView(tv);
			}
		}

		@Override
		public void onClick(View v) {
			if (PackageUtil.isInstalledApk(mAppInfo.packageName, mAppInfo.versionCode)) {
				PackageUtil.startApp(mAppInfo.packageName);
			} else {
				DownloadService.addDownloadTask(mActivity, DownloadTask.TYPE_MARKET, mPosition,
						DownloadTask.convert(mAppInfo), true);
				mBtnDownload.setText("下载中");
			}
		}
	}

	/** 教程页：该应用的教程列表 */
	public static class AppCourseFragment extends BaseFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			AppInfo appInfo = getArguments().getParcelable("appInfo");
			final LinearLayout layout = new LinearLayout(mActivity);
			layout.setOrientation(LinearLayout.VERTICAL);
			HttpController.getInstance().getAppCourseList(appInfo.sId, new HttpController.HttpListener() {
				@Override
				public void getAppCourseListCallBack(final ArrayList<CourseInfo> list, int progress) {
					if (progress == 100) {
						mUiController.mHandler.post(new Runnable() {
							public void run() {
								showCourses(layout, list);
							}
						});
					}
				}
			});
			ScrollView scroll = new ScrollView(mActivity);
			scroll.addView(layout);
			return scroll;
		}

		private void showCourses(LinearLayout layout, List<CourseInfo> list) {
			if (getActivity() == null) {
				return;
			}
			if (list == null || list.isEmpty()) {
				layout.addView(text(mActivity, "暂无教程"));
				return;
			}
			for (final CourseInfo course : list) {
				TextView tv = text(mActivity, course.title);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WebActivity.actionWebActivity(mActivity, course.title, null, course.detail, 51);
					}
				});
				layout.addView(tv);
			}
		}
	}

	/** 评论页：评分统计、写评论、分页加载的评论列表 */
	public static class AppDiscussFragment extends BaseFragment {
		AppInfo mAppInfo;
		int lastVisibleIndex;
		int page = 1;
		int pagesize = 10;
		boolean haveMore = true;
		boolean load = true;
		View mEndLoadProgressBar;
		TextView mEndLoadTipsTextView;
		HttpController.HttpListener mHttpListener;
		ListViewAdapter mListViewAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mAppInfo = getArguments().getParcelable("appInfo");
			ListView listView = new ListView(mActivity);
			LinearLayout footer = new LinearLayout(mActivity);
			footer.setGravity(Gravity.CENTER);
			mEndLoadProgressBar = new ProgressBar(mActivity);
			mEndLoadTipsTextView = text(mActivity, "加载中");
			footer.addView(mEndLoadProgressBar);
			footer.addView(mEndLoadTipsTextView);
			listView.addFooterView(footer);
			mListViewAdapter = new ListViewAdapter(this);
			listView.setAdapter(mListViewAdapter);
			listView.setOnScrollListener(new CommentScrollListener(this));
			mHttpListener = new HttpController.HttpListener() {
				@Override
				public void getAppCommentInfoCallBack(final AppInfo item, int progress) {
					mUiController.mHandler.post(new Runnable() {
						public void run() {
							onComments(item);
						}
					});
				}
			};
			HttpController.getInstance().getAppCommentInfo(mAppInfo.sId, mHttpListener, page, pagesize);
			return listView;
		}

		void reload() {
			page = 1;
			mListViewAdapter.mComments.clear();
			mListViewAdapter.notifyDataSetChanged();
			HttpController.getInstance().getAppCommentInfo(mAppInfo.sId, mHttpListener, page, pagesize);
		}

		private void onComments(AppInfo item) {
			if (item != null) {
				mListViewAdapter.mScore = item;
				mListViewAdapter.mComments.addAll(item.commentList);
				haveMore = item.commentList.size() >= pagesize;
				mListViewAdapter.notifyDataSetChanged();
			}
			load = true;
			mEndLoadProgressBar.setVisibility(View.GONE);
			mEndLoadTipsTextView.setVisibility(haveMore ? View.GONE : View.VISIBLE);
			mEndLoadTipsTextView.setText("没有更多评论");
		}

		/** 第一行是评分统计和写评论按钮，其余每行一条评论 */
		static class ListViewAdapter extends BaseAdapter {
			final AppDiscussFragment fragment;
			AppInfo mScore;
			ArrayList<Object> mComments = new ArrayList<Object>();

			ListViewAdapter(AppDiscussFragment fragment) {
				this.fragment = fragment;
			}

			public int getCount() {
				return mComments.size() + 1;
			}

			public Object getItem(int position) {
				return position == 0 ? mScore : mComments.get(position - 1);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Context context = parent.getContext();
				if (position == 0) {
					LinearLayout head = new LinearLayout(context);
					head.setOrientation(LinearLayout.VERTICAL);
					if (mScore != null) {
						head.addView(text(context, "共" + mScore.scorecount + "人评分  5星:" + mScore.fiveScorecount
								+ " 4星:" + mScore.fourScorecount + " 3星:" + mScore.thressScorecount + " 2星:"
								+ mScore.twoScorecount + " 1星:" + mScore.oneScorecount));
					}
					Button write = new Button(context);
					write.setText("写评论");
					write.setOnClickListener(new WriteCommentClickListener(this));
					head.addView(write);
					return head;
				}
				// bc 昵称, bd 内容, be 星级, a5 时间, k 标题
				List<?> c = (List<?>) mComments.get(position - 1);
				return text(context, c.get(0) + "  " + c.get(2) + "星  "
						+ DateFormat.format("yyyy-MM-dd", (Long) c.get(3)) + "\n" + c.get(4) + "\n" + c.get(1));
			}
		}
	}
}

class ScreenshotClickListener implements android.view.View.OnClickListener {

    final AppDetailActivity.AppDetailFragment fragment;

    ScreenshotClickListener(AppDetailActivity.AppDetailFragment appdetailfragment) {
        super();
        fragment = appdetailfragment;
    }

    @Override
    public void onClick(View v) {
        int position = ((Integer) v.getTag()).intValue();
        ImagePreview.actionImagePreview(fragment.mActivity, fragment.mAppInfo.sId, fragment.mAppInfo.screenShots, position);
    }
}

class CommentScrollListener implements android.widget.AbsListView.OnScrollListener {

    final AppDetailActivity.AppDiscussFragment fragment;

    CommentScrollListener(AppDetailActivity.AppDiscussFragment appdiscussfragment) {
        super();
        fragment = appdiscussfragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case SCROLL_STATE_IDLE:
            int scrolled = view.getLastVisiblePosition();
            if (scrolled >= fragment.lastVisibleIndex) {
                if (fragment.haveMore && fragment.load) {
                    fragment.load = false;
                    fragment.mEndLoadProgressBar.setVisibility(View.VISIBLE);
                    fragment.mEndLoadTipsTextView.setText("加载中");
                    fragment.mEndLoadTipsTextView.setVisibility(View.VISIBLE);
                    fragment.page = fragment.page + 1;
                    HttpController.getInstance().getAppCommentInfo(
                            fragment.mAppInfo.sId, fragment.mHttpListener, fragment.page, fragment.pagesize);
                } else {
                    fragment.mEndLoadTipsTextView.setVisibility(View.GONE);
                    fragment.mEndLoadProgressBar.setVisibility(View.GONE);
                }
            }
            break;

        case SCROLL_STATE_TOUCH_SCROLL:
            fragment.lastVisibleIndex = view.getLastVisiblePosition();
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (fragment.load && fragment.mListViewAdapter != null) {

            if (firstVisibleItem + visibleItemCount >= fragment.mListViewAdapter
                    .getCount() + 1) {
            }
        }
    }
}

class WriteCommentClickListener implements android.view.View.OnClickListener {

	final AppDetailActivity.AppDiscussFragment.ListViewAdapter adapter;

	WriteCommentClickListener(AppDetailActivity.AppDiscussFragment.ListViewAdapter listviewadapter) {
		super();
		adapter = listviewadapter;
	}

	@Override
	public void onClick(View v) {
		CommentActivity.actionCommentForResult(adapter.fragment.getActivity(), 0,
                adapter.fragment.mAppInfo);
	}

}
