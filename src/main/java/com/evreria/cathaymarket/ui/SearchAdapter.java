package com.evreria.cathaymarket.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动完成的候选：toString()中含有输入内容(不分大小写)的对象，最多maxMatch个(ALL为不限)
 */
public class SearchAdapter<T> extends BaseAdapter implements Filterable {
	public static final int ALL = -1;

	private final Context mContext;
	private final int mResource;
	private final List<T> mObjects;
	private final int mMaxMatch;
	private List<T> mMatches = new ArrayList<T>();
	private List<String> mList = new ArrayList<String>();

	public SearchAdapter(Context context, int resource, List<T> objects, int maxMatch) {
		mContext = context;
		mResource = resource;
		mObjects = objects;
		mMaxMatch = maxMatch;
	}

	/**
	 * 最近一次过滤结果的名称
	 */
	public List<String> getmList() {
		return mList;
	}

	@Override
	public int getCount() {
		return mMatches.size();
	}

	@Override
	public T getItem(int position) {
		return mMatches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(mResource, parent, false));
		tv.setText(getItem(position).toString());
		return tv;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	private final Filter mFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<T> matches = new ArrayList<T>();
			if (constraint != null && constraint.length() > 0) {
				String key = constraint.toString().toLowerCase();
				for (T obj : mObjects) {
					if (mMaxMatch != ALL && matches.size() >= mMaxMatch) {
						break;
					}
					if (obj.toString().toLowerCase().contains(key)) {
						matches.add(obj);
					}
				}
			}
			FilterResults results = new FilterResults();
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mMatches = (List<T>) results.values;
			List<String> names = new ArrayList<String>();
			for (T obj : mMatches) {
				names.add(obj.toString());
			}
			mList = names;
			notifyDataSetChanged();
		}
	};
}
