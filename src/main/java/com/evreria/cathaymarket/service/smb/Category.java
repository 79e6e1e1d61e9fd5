/*
 * Groups Apk entries under a category read from JSON and serves them as a list adapter.
 * createFromJson decodes the name with getNameFB64 and takes the id and ordering index from JSON,
 * then addApk fills the list. The adapter methods, getApk and getApksList all read that same list,
 * and getApksList returns the live list itself. compareTo orders categories by descending index.
 */
package com.evreria.cathaymarket.service.smb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.ui.component.MyButtonView;
import com.evreria.cathaymarket.util.MktConst;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Category extends BaseAdapter implements Comparable<Category> {
	
	private int id_2 = -1;
	private String name = null;
	private int index;

	private final List<Apk> mAllApks = new ArrayList<Apk>();

	public static Category createFromJson(JSONObject json) {
		Category category = null;
		if (json != null) {
			category = new Category();
			// The keys are spelled catagory; missing keys fall back to the optString and optInt
			// defaults instead of failing.
			category.name = MktConst.instance().getNameFB64(json.optString("catagoryName"));
			category.id_2 = json.optInt("catagoryId");
			category.index = json.optInt("indexes");
		}
		return category;
	}

	public void addApk(Apk apk) {
		if (apk != null) {
			mAllApks.add(apk);
		}
	}

	@Override
	public int compareTo(Category another) {
		if (another != null) {
			// Higher index sorts first: this.index 5 against another.index 2 gives 2 - 5 = -3,
			// placing this first; a null argument compares equal.
			return another.index - index;
		}
		return 0;
	}

	public Apk getApk(int index) {
		return mAllApks.get(index);
	}

	public int getApkAllSize() {
		return mAllApks.size();
	}

	public int getApkCount() {
		return mAllApks.size();
	}

	public List<Apk> getApksList() {
		return mAllApks;
	}

	@Override
	public int getCount() {
		return mAllApks.size();
	}

	public int getId() {
		return id_2;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public Object getItem(int position) {
		return mAllApks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, not category or apk ids.
		return position;
	}

	public String getName() {
		return name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row must be a MyButtonView and is refilled. A new row first reuses the view
		// the Apk already holds, and only inflates the show-all layout when it has none.
		MyButtonView view = (MyButtonView)(convertView);
		Apk apk = mAllApks.get(position);
		if (view == null) {
			view = apk.getMyButtonView();
			if (view == null) {
				View v = LayoutInflater.from(MktApp.instance()).inflate(R.layout.view_apk_show_all_item, null);
				// Only the button inside the inflated layout becomes the row view.
				view = (MyButtonView)v.findViewById(R.id.btn_download_showall);
				apk.inflate4ShowAll(view);
			}
		} else {
			apk.inflate4ShowAll(view);
		}
		return view;
	}

	@Override
	public String toString() {
		return id_2 + " " + name;
	}

}
