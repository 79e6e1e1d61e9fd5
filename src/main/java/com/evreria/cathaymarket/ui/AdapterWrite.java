/*
 * Shows each ClerkLoginInfor as a centred text row with a phone icon and a masked phone number.
 */
package com.evreria.cathaymarket.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.database.ClerkLoginInfor;

import java.util.List;

public class AdapterWrite extends BaseAdapter {

	private final List<ClerkLoginInfor> data;
	private Context mContext = null;

	public AdapterWrite(Context context, List<ClerkLoginInfor> data) {
		this.data = data;
		mContext = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call, and convertView is never reused.
		TextView tv = new TextView(mContext);
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_bg, 0, 0, 0);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lp);
		tv.setGravity(Gravity.CENTER);
		// Padding is in pixels, and the size 19 is in scaled pixels, the default unit of
		// setTextSize.
		tv.setPadding(20, 20, 20, 20);
		tv.setTextSize(19);
		tv.setTextColor(mContext.getResources().getColor(
				R.color.textColorPrimary));

		ClerkLoginInfor info = data.get(position);
		// The phone must have at least 7 characters or substring throws. Characters 0 to 3 are
		// kept, the rest from index 7 on is kept, and four asterisks go between them: 12345678901
		// becomes 1234****8901.
		String start = info.getClerkPhone().substring(0, 4);
		String end = info.getClerkPhone().substring(7,
				info.getClerkPhone().length());

		tv.setText(start + "****" + end);
		return tv;

	}

}
