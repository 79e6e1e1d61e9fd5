/*
 * Shows the floating widget's folders in a grid fed by FloatWidgetManager, and opens a tapped
 * folder's apps in an AppGridFragment placed in the fragment container. The activity subscribes to
 * the manager in onCreate and reads the current folder list once; later lists arrive through
 * onFolderChange and replace the adapter contents. A long press turns on edit mode, which shows a
 * delete icon and starts an animation on every row. Deleting removes the folder's database row and
 * asks the manager to refresh. While editing, Back or a tap on the container only leaves edit
 * mode; otherwise they close the activity, and onDestroy then unsubscribes and reopens the
 * floating widget.
 */
package com.main.apps.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.activity.BaseActivity;
import com.main.apps.database.DbContent;
import com.main.apps.dialog.AboutDialog;
import com.main.apps.dialog.AddFolderDialog;
import com.main.apps.entity.FolderInfoEntity;
import com.main.apps.entity.SettingInfo;
import com.main.apps.fragment.AppGridFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;

public class FloatWidgetActivity extends BaseActivity
			implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
				FloatWidgetManager.OnFloderChangeListener {

	private FolderListAdapter mFolderListAdapter;

	private AppGridFragment mAppGridFragment;
	private GridView mFolderList;
	private ImageView ivNavigate;

	/**
	 * NEW_TASK allows starting from a non-activity context. CLEAR_TOP reuses an existing instance
	 * in the task by clearing the activities above it.
	 */
	public static void actionFloatWidgetActivity(Context context) {
		Intent sIntent = new Intent(context, FloatWidgetActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_float_widget);
		
		// The listener is registered before the first read, so updates the manager delivers after
		// this point reach onFolderChange. onDestroy removes it again.
		FloatWidgetManager.getInstance().addListener(this);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		
		mFolderListAdapter = new FolderListAdapter(this);
		mFolderList = (GridView)findViewById(R.id.gridview);
		mFolderList.setAdapter(mFolderListAdapter);
		mFolderList.setOnItemClickListener(this);
		mFolderList.setOnItemLongClickListener(this);
		
		ivNavigate = (ImageView)findViewById(R.id.iv_navigate);
		ivNavigate.setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		findViewById(R.id.fragment).setOnClickListener(this);
		
		// Initial fill. The manager may return null, in which case the grid starts empty.
		ArrayList<FolderInfoEntity> folderInfos = FloatWidgetManager.getInstance().getFolderInfoList();
		if(folderInfos != null) {
			mFolderListAdapter.addAll(folderInfos);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters first so that no updates reach the destroyed activity, then asks the manager
		// to show the floating widget again.
		super.onDestroy();
		FloatWidgetManager.getInstance().removeListener(this);
		FloatWidgetManager.getInstance().openFloatWidget();
	}

	@Override
	public void finish() {
		// The main layout is made invisible before finishing, so it does not show while the
		// activity closes.
		findViewById(R.id.layout_main).setVisibility(View.INVISIBLE);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_add:
				AddFolderDialog sDialog = AddFolderDialog.newInstance(this, R.string.btn_add,
						R.string.dialog_message_add_folder);
				sDialog.show(getSupportFragmentManager(), AboutDialog.class.getSimpleName());
				break;

			case R.id.iv_navigate:
				finish();
				break;

			// A tap on the fragment container first leaves edit mode; only a tap made outside edit
			// mode closes the activity.
			case R.id.fragment:
				if (mFolderListAdapter.getEdit()) {
					mFolderListAdapter.setEdit(false);
				} else {
					finish();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem throws for a position outside the list; the null check covers only null entries.
		FolderInfoEntity sFolderInfo = mFolderListAdapter.getItem(position);
		if(sFolderInfo != null) {
			Bundle args = new Bundle();
			// Arguments for AppGridFragment: the folder's mark as type, its title, and a flag that
			// marks the float widget as the caller.
			args.putInt("type", sFolderInfo.mark);
			args.putString("title", sFolderInfo.title);
			args.putBoolean("fromFloatWidget", true);

			mAppGridFragment = new AppGridFragment();
			mAppGridFragment.setArguments(args);
			FragmentTransaction sFragmentTransaction = getSupportFragmentManager().beginTransaction();
			sFragmentTransaction.replace(R.id.fragment, mAppGridFragment);
			// commitAllowingStateLoss does not throw if the activity state was already saved, but
			// the change can then be lost on restore. The navigate icon is hidden while a folder's
			// grid is shown.
			sFragmentTransaction.commitAllowingStateLoss();
			ivNavigate.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so no item click follows it.
		mFolderListAdapter.setEdit(true);
		return true;
	}

	@Override
	public void onFolderChange(ArrayList<FolderInfoEntity> folderInfos) {
		// Replaces, rather than appends to, the adapter's list with the manager's current folders.
		if(folderInfos != null) {
			mFolderListAdapter.addAll(folderInfos);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back leaves edit mode first and closes the activity otherwise; either way the key is
		// consumed. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFolderListAdapter.getEdit()) {
				mFolderListAdapter.setEdit(false);
			} else {
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Holds its own copy of the folder list and an edit flag. Changing either calls
	 * notifyDataSetChanged, so the grid rebinds every row.
	 */
	private class FolderListAdapter extends BaseAdapter {
		private Context mContext;
		private boolean edit;
		private ArrayList<FolderInfoEntity> mList = new ArrayList<FolderInfoEntity>();
		private LayoutInflater mLayoutInflater;
		private Animation mAnimation;

		public FolderListAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
			// One Animation instance is started on every row while edit mode is on.
			mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim);
		}

		public boolean getEdit() {
			return edit;
		}

		public void setEdit(boolean edit) {
			this.edit = edit;
			notifyDataSetChanged();
		}

		public void addAll(ArrayList<FolderInfoEntity> list) {
			mList.clear();
			mList.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public FolderInfoEntity getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; folders are looked up by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every binding below resets the texts, icons, delete visibility
			// and animation instead of relying on a fresh view.
			if(convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.layout_widget_folder, null);
			}

			FolderInfoEntity sFolderInfo = getItem(position);
			if(sFolderInfo != null) {
				TextView tvName = (TextView)convertView.findViewById(R.id.tv_widget_title);
				tvName.setText(sFolderInfo.title);
				refreshWidget(convertView, sFolderInfo);
			}

			ImageView ivDelete = (ImageView)convertView.findViewById(R.id.iv_delete);
			// The position is stored on the delete icon and read back on click. Rewriting it on
			// each bind keeps a recycled row pointing at its current folder.
			ivDelete.setTag(Integer.valueOf(position));
			if(edit) {
				ivDelete.setVisibility(View.VISIBLE);
				convertView.startAnimation(mAnimation);
			} else {
				convertView.clearAnimation();
				ivDelete.setVisibility(View.GONE);
			}

			ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					FolderInfoEntity sFolderInfo = getItem(position);
					// Deletes by the folder's database id, then asks the manager to reload. The
					// grid changes only when a new list reaches onFolderChange.
					DbContent.FolderInfo.deleteItem(sFolderInfo.mId);
					FloatWidgetManager.getInstance().refreshFolders();
				}
			});

			return convertView;
		}

		/**
		 * Fills the count badge, the title and the four icon slots for one folder.
		 */
		private synchronized void refreshWidget(View parentView, FolderInfoEntity folderInfo) {
			TextView tvMessageCount = (TextView) parentView.findViewById(R.id.tv_message_count);
			TextView tvTitle = (TextView) parentView.findViewById(R.id.tv_widget_title);
			
			// A zero count hides the badge with INVISIBLE, which keeps its space in the layout.
			if(folderInfo.promptCount == 0) {
				tvMessageCount.setVisibility(View.INVISIBLE);
			} else {
				tvMessageCount.setVisibility(View.VISIBLE);
				tvMessageCount.setText(String.valueOf(folderInfo.promptCount));
			}
			tvTitle.setText(folderInfo.title);
			
			// The builder is shared by all four slots, so placeholder images set for one slot stay
			// set for the later builds.
			final DisplayImageOptions.Builder sBuilder = new DisplayImageOptions.Builder()
															.cacheInMemory(true)
															.cacheOnDisc(true);
			
			int[] imgViewIds = {R.id.iv_icon1, R.id.iv_icon2, R.id.iv_icon3, R.id.iv_icon4};
			ImageView ivIcon = null;

			DbContent.AppInfo sAppInfo = null;
			Context appContext = App.getInstance().getApplicationContext();
			PackageManager sPackageManager = appContext.getPackageManager();
			for(int i = 0; i < imgViewIds.length; ++i) {
				ivIcon = (ImageView)parentView.findViewById(imgViewIds[i]);
				if(folderInfo.apps.size() > i) {
					sAppInfo = folderInfo.apps.get(i);
					// Icon source for each slot: the bundled drawable for the package named
					// itaobao; the installed activity's icon when manual is 1; otherwise an image
					// loaded from imageUrl, with the folder's default icon as placeholder.
					if("itaobao".equals(sAppInfo.pkg)) {
						ivIcon.setImageResource(R.drawable.iv_aitaobao);
					} else if(sAppInfo.manual == 1) {
						try {
							ComponentName sComponentName = new ComponentName(sAppInfo.pkg, sAppInfo.className);
							ActivityInfo sActivityInfo = sPackageManager.getActivityInfo(sComponentName, 0);
							ivIcon.setImageDrawable(sActivityInfo.loadIcon(sPackageManager));
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else {
						int defaultImg = getDefaultIcon(folderInfo.mark, i);
						if(defaultImg > 0) {
							sBuilder.showImageOnFail(defaultImg)
							.showImageForEmptyUri(defaultImg)
							.showImageOnLoading(defaultImg);
						}
						ImageLoader.getInstance().displayImage(sAppInfo.imageUrl, ivIcon, sBuilder.build(),
								SettingInfo.getInstance().provinceTraffic);
					}
				} else {
					// Slots beyond the folder's app count show that slot's default icon, or are
					// cleared when the mark has none.
					int defaultImg = getDefaultIcon(folderInfo.mark, i);
					if(defaultImg > 0) {
						ivIcon.setImageResource(getDefaultIcon(folderInfo.mark, i));
					} else {
						ivIcon.setImageDrawable(null);
					}
				}
			}
		}

		/**
		 * Marks 72 to 75 each map to four drawables, one per slot, so index must be 0 to 3. Any
		 * other mark returns 0, which callers treat as having no default icon.
		 */
		private int getDefaultIcon(int type, int index) {
			int[] iconIds;
			switch (type) {
            case 72:
                iconIds = new int[] {R.drawable.ic_default_movie_1, R.drawable.ic_default_movie_2, R.drawable.ic_default_movie_3, R.drawable.ic_default_movie_4};
                break;
            case 73:
                iconIds = new int[] {R.drawable.ic_default_play_1, R.drawable.ic_default_play_2, R.drawable.ic_default_play_3, R.drawable.ic_default_play_4};
                break;
            case 74:
                iconIds = new int[] {R.drawable.ic_default_tool_1, R.drawable.ic_default_tool_2, R.drawable.ic_default_tool_3, R.drawable.ic_default_tool_4};
            	break;
            case 75:
                iconIds = new int[] {R.drawable.ic_default_common_1, R.drawable.ic_default_common_2, R.drawable.ic_default_common_3, R.drawable.ic_default_common_4};
            	break;
            default:
                return 0;
			}
			return iconIds[index];
		}
	}
}
