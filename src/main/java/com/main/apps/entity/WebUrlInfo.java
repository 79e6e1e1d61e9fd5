/*
 * Holds a URL entry with a default flag, filled either from JSON or from a Parcel. The parcel read
 * order must match writeToParcel: the base fields first, then url, then the flag as an int of 1 or
 * 0.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WebUrlInfo extends BaseEntity {

	public String url;
	public boolean isDefault;

	private WebUrlInfo(Parcel in) {
		super(in);
		url = in.readString();
		isDefault = in.readInt() == 1 ? true : false;
	}

	public WebUrlInfo() {
		super();
	}

	@Override
	public WebUrlInfo parse(String json) {
		try {
			JSONObject sJsonObject = new JSONObject(json);
			title = sJsonObject.getString("k");
			url = sJsonObject.getString("au");
			// Bad JSON or a missing key is caught and printed, so fields read before the failure
			// stay set and later ones keep their old values.
			isDefault = sJsonObject.getInt("ay") == 1 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public static final Parcelable.Creator<WebUrlInfo> CREATOR = new Creator<WebUrlInfo>() {

		@Override
		public WebUrlInfo[] newArray(int size) {
			return new WebUrlInfo[size];
		}

		@Override
		public WebUrlInfo createFromParcel(Parcel source) {
			return new WebUrlInfo(source);
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(url);
		dest.writeInt(isDefault ? 1 : 0);
	}

}
