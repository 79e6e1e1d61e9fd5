/*
 * Shows classify entries two per row in a list, fetching them through HttpController with a
 * request chosen by the fragment's "type" argument. onCreateView creates MyHandler and registers
 * the HTTP listener, and onActivityCreated wires the views and adapter before making the first
 * request. Results reach the listener, which passes them to MyHandler; the handler appends them to
 * the adapter and picks which of the loading, no-content and no-network views stay visible. The
 * list is requested again on resume, on a network reconnect or from the reload button, but only
 * while the adapter is empty (except for the button).
 */
package com.main.apps.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.entity.ClassifyInfo;
import com.main.apps.entity.SettingInfo;
import com.main.apps.net.HttpController;
import com.main.apps.util.Util;
import com.main.apps.view.BaseListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;

public class ClassifyListFragment extends BaseListFragment implements View.OnClickListener {
    /**
     * Read from the "type" argument; loadList only sends a request for 59 or 63.
     */
    private int mType;
    /**
     * Stays false through the first onResume, so the first resume does not repeat the request
     * already made in onActivityCreated.
     */
    private boolean mResume;

    private ClassifyListAdapter mClassifyListAdapter;
    private ListView mListView;
    private View mNoNetView;
    private View mLoadingView;
    private View mNoContentView;
    private TextView mNoContentTextView;
    private MyHandler mHandler;
    private HttpListenerImpl mHttpListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler must exist before the listener is registered, because the listener's
        // callback posts straight to mHandler.
        mHandler = new MyHandler(this);

        mHttpListener = new HttpListenerImpl();
        // Paired with removeListener in onDestroyView, so callbacks stop once the view is gone.
        HttpController.getInstance().addListener(mHttpListener);

        View view = inflater.inflate(R.layout.layout_common_listview, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment cannot pick a request without its "type" argument, so a missing bundle
        // fails at once.
        if (getArguments() == null) {
            throw new NullPointerException("Arguments is null!!!");
        }

        mType = getArguments().getInt("type");

        mNoNetView = getView().findViewById(R.id.layout_no_net);
        mLoadingView = getView().findViewById(R.id.layout_loading);
        mNoContentView = getView().findViewById(R.id.layout_no_content);
        mNoContentTextView = (TextView) mNoContentView.findViewById(R.id.text_no_content);
        // The reload and network-settings buttons both go to this fragment's onClick.
        mNoContentView.findViewById(R.id.btn_reload).setOnClickListener(this);
        getView().findViewById(R.id.btn_set_net).setOnClickListener(this);

        mListView = (ListView) getView().findViewById(R.id.listview);

        mListView.setVerticalScrollBarEnabled(false);

        mClassifyListAdapter = new ClassifyListAdapter(mActivity);
        mListView.setAdapter(mClassifyListAdapter);

        mListView.setOnScrollListener(this);

        int listPadding = getResources().getDimensionPixelSize(R.dimen.fragment_margin_new);
        mListView.setPadding(listPadding, 0, listPadding, 0);

        loadList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // getCount returns rows, not items, but it is zero only when no item has loaded, so this
        // retries only after an empty or failed load.
        if (mResume && mClassifyListAdapter.getCount() == 0) {
            loadList();
        }

        mResume = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        HttpController.getInstance().removeListener(mHttpListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_reload: {
            // The no-content view is hidden before the request; the handler decides visibility
            // again when a result arrives.
            mNoContentView.setVisibility(View.GONE);
            loadList();
            break;
        }

        case R.id.btn_set_net:
            Util.startSettings(mActivity);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onConnectionStateChanged(int state) {
        super.onConnectionStateChanged(state);

        // Reloads only on a change from disconnected to connected, using the base class's last
        // recorded state, and only while nothing has loaded.
        if (isNetWorkConnect() && !mLastNetworkConnect && mClassifyListAdapter.getCount() == 0) {
            loadList();
        }
    }

    // Each fragment type maps to its own classify list request.
    private synchronized void loadList() {
        // Type 59 requests classify 27 and type 63 requests classify 28.
        switch (mType) {
        case 59:
            HttpController.getInstance().getClassifyList(27, mHttpListener);
            break;

        case 63:
            HttpController.getInstance().getClassifyList(28, mHttpListener);
            break;

        default:
            break;
        }
    }

    /**
     * Appends to what the adapter already holds rather than replacing it, then queues a view
     * refresh.
     */
    private synchronized void addList(ArrayList<ClassifyInfo> appInfos) {
        mClassifyListAdapter.addAll(appInfos);

        mHandler.refreshNoContentView();
    }

    /**
     * Packs items two per row: row p shows item 2p on the left and item 2p+1 on the right.
     */
    class ClassifyListAdapter extends BaseAdapter implements View.OnClickListener {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private ArrayList<ClassifyInfo> mList;

        private int mWidth, mHeight;

        private DisplayImageOptions mDisplayImageOptions;

        public ClassifyListAdapter(Context ctx) {
            mList = new ArrayList<ClassifyInfo>();

            mContext = ctx;
            mLayoutInflater = LayoutInflater.from(mContext);
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_subject_loading).showImageOnFail(R.drawable.ic_subject_loading)
                    .cacheInMemory(true).cacheOnDisc(true).build();

            // A row is inflated here only to read its paddings and margins, so each icon can be
            // sized to half the screen before any row is shown.
            View v = mLayoutInflater.inflate(R.layout.list_item_double_line, null);
            View view = v.findViewById(R.id.layout_left);

            int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Example: a 1080px screen, row padding 20+20, cell padding 10+10 and margins 5+5 give
            // (1080-40)/2 - 20 - 10 = 490px wide, and mHeight is then 245px, a 2:1 image.
            mWidth = (screenWidth - v.getPaddingLeft() - v.getPaddingRight()) / 2
                    - view.getPaddingLeft() - view.getPaddingRight()
                    - params.leftMargin - params.rightMargin;
            mHeight = mWidth / 2;
        }

        public void addAll(ArrayList<ClassifyInfo> list) {
            mList.addAll(list);

            notifyDataSetChanged();
        }

        /**
         * Returns a copy, so callers cannot change the adapter's backing list.
         */
        public ArrayList<ClassifyInfo> getAllItems() {
            ArrayList<ClassifyInfo> list = new ArrayList<ClassifyInfo>();
            list.addAll(mList);
            return list;
        }

        @Override
        public int getCount() {
            int count = 0;

            if (mList == null) {
                return count;
            }

            count = mList.size();

            // Rounds up so an odd last item still gets a row: 5 items give 5/2 + 1 = 3 rows, 4
            // items give 2.
            return count % 2 == 0 ? count / 2 : count / 2 + 1;
        }

        @Override
        public ClassifyInfo getItem(int position) {
            // Returns null past the end; getView relies on this to blank the right cell of the
            // last row when the item count is odd.
            return mList != null && position < mList.size() ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder holder;
            if (v == null) {
                v = mLayoutInflater.inflate(R.layout.list_item_double_line, null);

                holder = new ViewHolder();
                holder.layoutClassify1 = v.findViewById(R.id.layout_left);
                holder.layoutClassify2 = v.findViewById(R.id.layout_right);
                holder.ivIcon1 = (ImageView) v.findViewById(R.id.iv_icon_left);
                holder.ivIcon2 = (ImageView) v.findViewById(R.id.iv_icon_right);
                holder.tvName1 = (TextView) v.findViewById(R.id.tv_name_left);
                holder.tvName2 = (TextView) v.findViewById(R.id.tv_name_right);

                // Recycled rows keep these sizes, so they are set only when a row is first
                // inflated.
                ViewGroup.LayoutParams params = holder.ivIcon1.getLayoutParams();
                params.width = mWidth;
                params.height = mHeight;

                params = holder.ivIcon2.getLayoutParams();
                params.width = mWidth;
                params.height = mHeight;

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            ClassifyInfo ci1 = getItem(position * 2);
            ClassifyInfo ci2 = getItem(position * 2 + 1);

            if (ci1 != null) {
                holder.layoutClassify1.setVisibility(View.VISIBLE);
                // The tag carries the item index to onClick, because the cell view itself does not
                // know which item it shows.
                holder.layoutClassify1.setTag(Integer.valueOf(position * 2));
                holder.layoutClassify1.setOnClickListener(this);
                holder.tvName1.setText(ci1.title);

                ImageLoader.getInstance().displayImage(ci1.imageUrl, holder.ivIcon1,
                        mDisplayImageOptions, SettingInfo.getInstance().provinceTraffic);
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's space, so the other cell keeps
                // its half-width.
                holder.layoutClassify1.setVisibility(View.INVISIBLE);
            }

            if (ci2 != null) {
                holder.layoutClassify2.setVisibility(View.VISIBLE);
                holder.layoutClassify2.setTag(Integer.valueOf(position * 2 + 1));
                holder.layoutClassify2.setOnClickListener(this);
                holder.tvName2.setText(ci2.title);

                ImageLoader.getInstance().displayImage(ci2.imageUrl, holder.ivIcon2,
                        mDisplayImageOptions, SettingInfo.getInstance().provinceTraffic);
            } else {
                holder.layoutClassify2.setVisibility(View.INVISIBLE);
            }

            return v;
        }

        @Override
        public void onClick(View v) {
            // The tag set in getView is the item index, 2p or 2p+1, not the row position.
            int pos = ((Integer) v.getTag()).intValue();

            mClassifyListAdapter.getItem(pos);
        }
    }

    class ViewHolder {
        View layoutClassify1;
        ImageView ivIcon1;
        TextView tvName1;

        View layoutClassify2;
        ImageView ivIcon2;
        TextView tvName2;
    }

    class HttpListenerImpl extends HttpController.HttpListener {
        @Override
        public void getClassifyListCallBack(ArrayList<ClassifyInfo> list, int code, int classify) {
            // Only code 100 is handled; any other code leaves the loading view as it is. A null
            // list with code 100 still refreshes the views, so the empty states can show.
            if (code == 100) {
                if (list != null) {
                    mHandler.addNewList(list);
                } else {
                    mHandler.refreshNoContentView();
                }
            }
        }
    }

    /**
     * Static, holding the fragment explicitly; messages run on the thread whose Looper was current
     * at construction, which is onCreateView's thread.
     */
    static class MyHandler extends Handler {
        public static final int MSG_REFRESH_NO_CONTENT = 5;
        public static final int MSG_ADD_NEW_LIST = 7;

        private ClassifyListFragment mFragment;

        public MyHandler(ClassifyListFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_NO_CONTENT: {
                // Whatever the outcome, loading ends here; the state depends on the adapter's item
                // count and on connectivity.
                mFragment.mNoContentTextView.setText(R.string.no_content);
                mFragment.mLoadingView.setVisibility(View.GONE);

                // With items loaded both empty states are hidden; otherwise a connected device
                // shows "no content" and a disconnected one shows the no-network view.
                if (mFragment.mClassifyListAdapter.getAllItems() != null
                        && mFragment.mClassifyListAdapter.getAllItems().size() > 0) {
                    mFragment.mNoContentView.setVisibility(View.GONE);
                    mFragment.mNoNetView.setVisibility(View.GONE);
                } else {
                    if (mFragment.isNetWorkConnect()) {
                        mFragment.mNoContentView.setVisibility(View.VISIBLE);
                        mFragment.mNoNetView.setVisibility(View.GONE);
                    } else {
                        mFragment.mNoContentView.setVisibility(View.GONE);
                        mFragment.mNoNetView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }

            case MSG_ADD_NEW_LIST: {
                @SuppressWarnings("unchecked")
                ArrayList<ClassifyInfo> list = (ArrayList<ClassifyInfo>) msg.obj;
                mFragment.addList(list);
                // addList has already queued a refresh; this call removes that pending message and
                // sends a new one, so one refresh runs.
                refreshNoContentView();
                break;
            }

            default:
                break;
            }
        }

        public void refreshNoContentView() {
            // Removing first means at most one refresh message waits in the queue, however many
            // callers ask.
            removeMessages(MSG_REFRESH_NO_CONTENT);
            sendEmptyMessage(MSG_REFRESH_NO_CONTENT);
        }

        public void addNewList(ArrayList<ClassifyInfo> list) {
            // A list still waiting in the queue is dropped, so if two results arrive before the
            // first is handled, only the later one is added.
            removeMessages(MSG_ADD_NEW_LIST);

            Message msg = obtainMessage(MSG_ADD_NEW_LIST);
            msg.obj = list;
            sendMessage(msg);
        }
    }
}
