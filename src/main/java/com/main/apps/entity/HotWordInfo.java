/*
 * Hot-word entry: BaseEntity's data plus a word type, an id and an image URL, filled either from
 * JSON by parse or from a Parcel.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class HotWordInfo extends BaseEntity {

	public int wordType;
	public long id;
	public String imageUrl;

	public HotWordInfo() {
	}

	/**
	 * Must read in the order writeToParcel writes: the BaseEntity part first, then wordType, id
	 * and imageUrl.
	 */
	private HotWordInfo(Parcel in) {
		super(in);
		wordType = in.readInt();
		id = in.readLong();
		imageUrl = in.readString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeInt(wordType);
		dest.writeLong(id);
		dest.writeString(imageUrl);
	}

	public static final Parcelable.Creator<HotWordInfo> CREATOR = new Parcelable.Creator<HotWordInfo>() {
		public HotWordInfo createFromParcel(Parcel in) {
			return new HotWordInfo(in);
		}

		public HotWordInfo[] newArray(int size) {
			return new HotWordInfo[size];
		}
	};

	/**
	 * Maps key k to the inherited title, p to wordType, i to id and ah to imageUrl. A missing key
	 * only prints an error: fields set before it keep their new values, later ones keep their old
	 * values, and this is returned either way.
	 */
	@Override
	public HotWordInfo parse(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			title = jsonObject.getString("k");
			wordType = jsonObject.getInt("p");
			id = jsonObject.getLong("i");
			imageUrl = jsonObject.getString("ah");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
}
