/*
 * Sets up a list screen whose adapter inflates a list_item_wwb row with a manager button tagged
 * with the row position; tapping a row or its button shows a toast with that position. The
 * adapter's constructor writes the fragment's shared mLayoutInflater, and both row builders read
 * it, so the adapter must exist before any row is built. bindAppView binds an app row: it reuses
 * an AppViewHolder kept under a keyed tag and fills it from an AppInfo.
 */
package com.main.apps.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.apple.gl.knifetower.R;
import com.main.apps.entity.AppInfo;
import com.main.apps.view.BaseListFragment;
import com.main.apps.view.ListItemButton;
import com.main.apps.view.MyHorizontalScrollView;

import java.util.ArrayList;

public class FavoriteFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener {
    /**
     * Set by the adapter's constructor rather than in onCreateView; getView and bindAppView read
     * it.
     */
    private LayoutInflater mLayoutInflater;
    private CommonListAdapter mCommonListAdapter;
    private ListView mListView;

    /**
     * Holds the views of an app row; bindAppView fills only some of these fields and stores the
     * holder under the R.id.tag_view key.
     */
    class AppViewHolder {
        MyHorizontalScrollView rmHorizontalScrollShowView;
        View ivRootView, rmCloseMore, rmFourItemView, rmScrollShowView,
                rmIconParent, divide;
        ArrayList<View> itemView;
        ImageView ivIcon;
        // 左上方标志
        ImageView ivTagBackTop, rmIconSmallView;
        TextView ivTagLeftTop;
        TextView rmShowMore, tvName, tvSize, tvDescription, tvInfo, tvTagCourse,
                tvClassify, tvRank, rmShowMoreTitle;
        RatingBar ratingBar, ratingBar2;
        ListItemButton btnDownload;
        boolean hasRecomment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_common_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = (ListView) getView().findViewById(R.id.listview);
        mListView.setVerticalScrollBarEnabled(false);
        mCommonListAdapter = new CommonListAdapter(getActivity());
        mListView.setAdapter(mCommonListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        // Hides the shared layout's progress indicator right after the list is set up.
        getView().findViewById(R.id.kb_progress).setVisibility(View.GONE);
    }

    /**
     * Shows the clicked position in a long toast; the id argument is not used.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Toast.makeText(getActivity(),
                "the postion that you click is :" + position, Toast.LENGTH_LONG)
                .show();
    }

    class CommonListAdapter extends BaseAdapter implements View.OnClickListener {

        public CommonListAdapter(Context mContext) {
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {

            return 0;
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, without reusing convertView or a holder; the
            // button's tag carries the position for onClick.
            View view = mLayoutInflater.inflate(R.layout.list_item_wwb, null);
            Button manager = (Button) view.findViewById(R.id.btn_manager);
            manager.setTag(position);
            manager.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            // Reads the Integer position tag set in getView and shows it in a toast.
            int position = (Integer) v.getTag();
            Toast.makeText(getActivity(), "button:" + position,
                    Toast.LENGTH_LONG).show();

        }

        /**
         * Inflates list_item_app on first use and caches its holder; for a recycled view the
         * holder comes back from the keyed tag. Only an AppInfo item fills the row, so any other
         * item leaves a recycled row's old contents in place.
         */
        private View bindAppView(int position, Object item, View convertView) {
            AppViewHolder sViewHolder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_app,
                        null);
                sViewHolder = new AppViewHolder();
                sViewHolder.ivRootView = convertView.findViewById(R.id.tv_root);
                sViewHolder.ivIcon = (ImageView) convertView
                        .findViewById(R.id.iv_icon);
                sViewHolder.ivTagBackTop = (ImageView) convertView
                        .findViewById(R.id.iv_tag_back_top);
                sViewHolder.ivTagLeftTop = (TextView) convertView
                        .findViewById(R.id.iv_tag_left_top);
                sViewHolder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_name);
                sViewHolder.tvSize = (TextView) convertView
                        .findViewById(R.id.tv_size);
                sViewHolder.tvDescription = (TextView) convertView
                        .findViewById(R.id.tv_description);
                sViewHolder.ratingBar = (RatingBar) convertView
                        .findViewById(R.id.ratingbar);
                sViewHolder.ratingBar2 = (RatingBar) convertView
                        .findViewById(R.id.ratingbar2);
                sViewHolder.btnDownload = (ListItemButton) convertView
                        .findViewById(R.id.btn_manager);
                sViewHolder.divide = convertView.findViewById(R.id.divide);
                sViewHolder.tvRank = (TextView) convertView
                        .findViewById(R.id.tv_rank);
                sViewHolder.tvTagCourse = (TextView) convertView
                        .findViewById(R.id.tv_tag_course);
                sViewHolder.tvClassify = (TextView) convertView
                        .findViewById(R.id.tv_classify);
                // Stored under R.id.tag_view because the plain tag is overwritten with the package
                // name below, which would otherwise lose the holder.
                convertView.setTag(R.id.tag_view, sViewHolder);
            } else {
                sViewHolder = (AppViewHolder) convertView
                        .getTag(R.id.tag_view);
            }
            if (item instanceof AppInfo) {
                AppInfo sAppInfo = (AppInfo) item;
                convertView.setTag(sAppInfo.packageName);
                sViewHolder.tvName.setText(sAppInfo.title);
                sViewHolder.tvSize.setText(Formatter.formatFileSize(
                        getActivity(), sAppInfo.size));
                // Ratings are halved, so a star value of 7 shows as 3.5.
                sViewHolder.ratingBar.setRating(sAppInfo.star / 2.0F);
                sViewHolder.ratingBar2.setRating(sAppInfo.star / 2.0F);
                sViewHolder.tvClassify.setText(sAppInfo.classifyname);
                // Exactly one rating bar shows: ratingBar on normal screens, and ratingBar2 when
                // isSmallScreen is true.
                sViewHolder.ratingBar.setVisibility(isSmallScreen() ? View.GONE
                        : View.VISIBLE);
                sViewHolder.ratingBar2.setVisibility(isSmallScreen() ? View.VISIBLE
                        : View.GONE);

                // Records the row position on the AppInfo itself and attaches the AppInfo to the
                // download button's tag.
                sAppInfo.position = position;
                sViewHolder.btnDownload.setTag(sAppInfo);
                sViewHolder.btnDownload.setOnClickListener(this);
            }
            return convertView;
        }

    }

}
