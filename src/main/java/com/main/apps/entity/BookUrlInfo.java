/*
 * Entity holding a titled link, filled from the JSON keys "k" and "au" and parcelled as the base
 * fields followed by url.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BookUrlInfo extends BaseEntity {
    public static final Parcelable.Creator<BookUrlInfo> CREATOR = new Parcelable.Creator<BookUrlInfo>() {
        public BookUrlInfo createFromParcel(Parcel source) {
            return new BookUrlInfo(source);
        }

        public BookUrlInfo[] newArray(int size) {
            return new BookUrlInfo[size];
        }
    };
    public String url;

    public BookUrlInfo() {

    }

    private BookUrlInfo(Parcel in) {
        super(in);
        // Must stay after super(in) to match writeToParcel, which appends url after the base
        // fields.
        this.url = in.readString();
    }

    @Override
    public BookUrlInfo parse(String jsonStr) {
        try {
            JSONObject sJsonObject = new JSONObject(jsonStr);
            title = sJsonObject.getString("k");
            url = sJsonObject.getString("au");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.url);
    }
}
