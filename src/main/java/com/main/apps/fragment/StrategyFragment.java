/*
 * Fetches a list of categories, each an image URL and a class name, from a JSON endpoint and shows
 * them two per row in a ListView. onActivityCreated binds the views and hands the same infos list
 * to MyAdapter, so loadList can clear and refill infos and then call notifyDataSetChanged to
 * update the rows. The start-up code, the reload button and a connectivity change each show the
 * loading view and call loadList when the network is up, and show the no-network view otherwise.
 * Tapping a cell passes that category's name to StrategyActivity.actionAppDetailActivity.
 */
package com.main.apps.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.main.apps.activity.StrategyActivity;
import com.main.apps.entity.ClassifyMain;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.NetworkStatus;
import com.main.apps.util.Util;
import com.main.apps.view.BaseListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyFragment extends BaseListFragment implements View.OnClickListener{

	/**
	 * The one list behind the adapter: MyAdapter keeps this same instance, so loadList changes
	 * here appear on screen after notifyDataSetChanged.
	 */
	private ArrayList<ClassifyMain>infos;
	private Context context;
	private View sView;
	private MyAdapter adapter;
	private LinearLayout layout_loading;
	private HttpUtils httpUtils;
	private boolean isLoading = false;
	/**
	 * Requested with GET by loadList; the reply must hold a "state" int and a "data" array.
	 */
	private String url ="http://api.strategy.example/api.aspx?m=c";
	private View mNoNetView;
	private View mNoContentView;
	private View mLoadingView;
	private ListView mListView;
	 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	sView = inflater.inflate(R.layout.layout_common_listview, container, false);
        return sView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	context=mActivity;
    	infos=new ArrayList<ClassifyMain>();
    	// The argument is the connection timeout in milliseconds.
    	httpUtils=new HttpUtils(5000);
    	mListView=(ListView) sView.findViewById(R.id.listview);
    	layout_loading=(LinearLayout)sView.findViewById(R.id.layout_loading);
    	mNoNetView = sView.findViewById(R.id.layout_no_net);
        mLoadingView = sView.findViewById(R.id.layout_loading);
        mNoContentView = sView.findViewById(R.id.layout_no_content);
    	// The reload button is found inside the no-content layout, but its clicks go to this
    	// fragment's onClick.
    	mNoContentView.findViewById(R.id.btn_reload).setOnClickListener(this);
    	getView().findViewById(R.id.btn_set_net).setOnClickListener(this);
    	adapter=new MyAdapter(context, infos);
    	mListView.setAdapter(adapter);
    	// layout_loading is the same view as mLoadingView, so it is hidden here and shown again
    	// just below only when the network is up.
    	layout_loading.setVisibility(View.GONE);
    	if (NetworkStatus.getInstance().isConnected()) {
			 mNoNetView.setVisibility(View.GONE);
			 mLoadingView.setVisibility(View.VISIBLE);
			 loadList();
		} else {
			mNoNetView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		}
		
    }
    
    @Override
    protected void onConnectionStateChanged(int networkState) {
    	super.onConnectionStateChanged(networkState);
    	// Reloads only when isNetWorkConnect() is now true and mLastNetworkConnect is false, so
    	// repeated reports of an already-connected state do not start new requests.
    	if (isNetWorkConnect() && !mLastNetworkConnect) {
    		 mNoNetView.setVisibility(View.GONE);
			 mLoadingView.setVisibility(View.VISIBLE);
			 loadList();
		}
    }
    
    /**
     * Maps each ListView row to two list entries, the one at index 2*row on the left and 2*row+1
     * on the right, and also handles taps on those cells.
     */
    class MyAdapter extends BaseAdapter implements View.OnClickListener{

    	 private ArrayList<ClassifyMain>list;
    	 private Context context;
    	 private DisplayImageOptions mDisplayImageOptions;
		
    	 public MyAdapter(Context context,ArrayList<ClassifyMain>list) {
				this.context=context;
				this.list=list;
				mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_subject_loading)
				.showImageOnFail(R.drawable.ic_subject_loading)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
				// Inflates a row layout once, only to read its paddings and margins for sizing the
				// images.
				View contentView = View.inflate(context,R.layout.list_item_double_main,null);
			 	View itemClassify=contentView.findViewById(R.id.layout_left);
		        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
		        LinearLayout.LayoutParams sLayoutParams2=(LinearLayout.LayoutParams) itemClassify.getLayoutParams();
		        // Width of one image: half the screen minus the row padding, then minus the cell's
		        // padding and margins. Example: 1080 px screen, row padding 10+10, cell padding
		        // 5+5, margins 5+5 gives (1080-20)/2-10-10 = 510.
		        mWidth=(displayWidth - contentView.getPaddingLeft() - contentView.getPaddingRight() ) / 2
		        		- itemClassify.getPaddingLeft() - itemClassify.getPaddingRight()
		        		-sLayoutParams2.leftMargin-sLayoutParams2.rightMargin;
		        // Images are drawn at a 2:1 ratio, so 510 px wide gives 255 px high.
		        mHeight=mWidth/2;
			}
    	    private int mWidth;
    	    private int mHeight;
    	    
    		@Override
    		public int getCount() {
    			// each row shows two items
    			int ret = 0;
    			// Rounds up so an odd last entry still gets a row: 5 entries give 5/2+1 = 3 rows,
    			// 4 give 2.
    			if (list == null) {
    				ret = 0;
    			} else {
    				int len = list.size();
    				if ((len % 2) == 0) {
    					ret = len / 2;
    				} else {
    					ret = (len / 2) + 1;
    				}
    			}
    			return ret;
    		}
    		
    		/**
    		 * Appends to the shared list, which is also infos, and redraws.
    		 */
    		public void addAll(ArrayList<ClassifyMain> list ){
    			this.list.addAll(list);
    			notifyDataSetChanged();
    		}

    		@Override
    		public ClassifyMain getItem(int positon) {
    			ClassifyMain res = null;
    			// Returns null when the index is past the end, which getView uses to hide the
    			// empty right cell of an odd last row.
    			if (list != null && positon < list.size()) {
    				res = list.get(positon);
    			}
    			
    			return res;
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
    		public View getView(int position, View contentView, ViewGroup arg2) {
    			ViewHolder sViewHolder;
    			// Builds the views for a new row once, sizes both images to mWidth by mHeight, and
    			// keeps them in a ViewHolder tag for reuse.
    			if(contentView==null){
    				contentView=View.inflate(context, R.layout.list_item_double_line, null);
    				sViewHolder=new ViewHolder();
    				
    				sViewHolder.layoutClassify1=contentView.findViewById(R.id.layout_left);
    				sViewHolder.layoutClassify2=contentView.findViewById(R.id.layout_right);
    				
    				sViewHolder.ivIcon1=(ImageView) contentView.findViewById(R.id.iv_icon_left);
    				sViewHolder.ivIcon2=(ImageView) contentView.findViewById(R.id.iv_icon_right);
    				
    				sViewHolder.tvName1=(TextView) contentView.findViewById(R.id.tv_name_left);
    				sViewHolder.tvName2=(TextView) contentView.findViewById(R.id.tv_name_right);
    				
    				ViewGroup.LayoutParams sLayoutParams1 = sViewHolder.ivIcon1.getLayoutParams();
    				sLayoutParams1.width = mWidth;
    	    		sLayoutParams1.height = mHeight;
    				ViewGroup.LayoutParams sLayoutParams2 = sViewHolder.ivIcon2.getLayoutParams();
    				sLayoutParams2.width = mWidth;
    	    		sLayoutParams2.height = mHeight;
    	    		
    				contentView.setTag(sViewHolder);
    			}else{
    				sViewHolder=(ViewHolder) contentView.getTag();
    			}
    			// Row 2 shows entries 4 and 5; with only 5 entries, getItem(5) is null.
    			ClassifyMain sClassifyInfo1 = getItem(position * 2);
	    		ClassifyMain sClassifyInfo2 = getItem(position * 2 + 1);
	    		
	    		if (sClassifyInfo1 != null) {
	    			sViewHolder.layoutClassify1.setVisibility(View.VISIBLE);
	    			// The tag holds the entry index, which onClick reads back to find the tapped
	    			// category.
	    			sViewHolder.layoutClassify1.setTag(Integer.valueOf(position * 2));
	    			sViewHolder.layoutClassify1.setOnClickListener(this);
	    			sViewHolder.tvName1.setText(sClassifyInfo1.getTv_des());
	    			ImageLoader.getInstance().displayImage(sClassifyInfo1.getImgPath(), sViewHolder.ivIcon1,mDisplayImageOptions,SettingInfo.getInstance().provinceTraffic);
	    		} else {
	    			// INVISIBLE, not GONE, so the left cell keeps its space and the other cell
	    			// keeps its width.
	    			sViewHolder.layoutClassify1.setVisibility(View.INVISIBLE);
	    		}
	    		
	    		if (sClassifyInfo2 != null) {
	    			sViewHolder.layoutClassify2.setVisibility(View.VISIBLE);
	    			sViewHolder.layoutClassify2.setTag(Integer.valueOf(position * 2 + 1));
	    			sViewHolder.layoutClassify2.setOnClickListener(this);
	    			sViewHolder.tvName2.setText(sClassifyInfo2.getTv_des());
	    			ImageLoader.getInstance().displayImage(sClassifyInfo2.getImgPath(), sViewHolder.ivIcon2,mDisplayImageOptions,SettingInfo.getInstance().provinceTraffic);
	    		} else {
	    			sViewHolder.layoutClassify2.setVisibility(View.INVISIBLE);
	    		}
	    		return contentView;
    		}
    		
    		class ViewHolder {
	    		View layoutClassify1;
	    		View layoutClassify2;
	    		
	    		ImageView ivIcon1;
	    		ImageView ivIcon2;
	    		
	    		TextView tvName1;
	    		TextView tvName2;
	    	}

    		@Override
    		public void onClick(View v) {
    			// The tag was set in getView to the entry index.
    			int position = (Integer) v.getTag();
    			ClassifyMain sClassifyMain = adapter.getItem(position);
    			StrategyActivity.actionAppDetailActivity(context, sClassifyMain.getTv_des());
    		}
    }
    
    private void loadList(){
    	httpUtils.send(HttpRequest.HttpMethod.GET, url , new RequestCallBack<String>() {
			
    		@Override
    		public void onSuccess(ResponseInfo<String> response) {
    			try {
					 JSONObject object = new JSONObject(response.result);
					 // Any state other than 1 leaves the list unchanged and the loading view
					 // showing.
					 if (object.getInt("state")==1) {
						mLoadingView.setVisibility(View.GONE);
						// "data" is read as a string and then parsed as an array.
						JSONArray array = new JSONArray(object.getString("data"));
						// Clears first so a reload replaces the entries instead of appending to
						// them.
						infos.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject object2 = array.getJSONObject(i);
							ClassifyMain info=new ClassifyMain();
							info.setImgPath(object2.getString("imageurl"));
							info.setTv_des(object2.getString("classname"));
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
    			// Hides the loading view on a network error without showing the no-network view.
    			mLoadingView.setVisibility(View.GONE);
    		}
    	});
	
    }

    @Override
 	public void onClick(View v) {
 		switch (v.getId()) {
 		case R.id.btn_reload:
 			// Same connectivity check as at start-up, so the reload button either fetches again or
 			// shows the no-network view.
 			if (NetworkStatus.getInstance().isConnected()) {
				 mNoNetView.setVisibility(View.GONE);
				 mLoadingView.setVisibility(View.VISIBLE);
				 loadList();
			} else {
				mNoNetView.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.GONE);
			}
 			break;
 		case R.id.btn_set_net:
 			// Opens the device settings through Util.startSettings.
 			Util.startSettings(mActivity);
 			break;
 		}
 	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
}
