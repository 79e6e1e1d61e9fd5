/*
 * Single course entry parsed from JSON: "i" and "k" are required and fill sId and title, while the
 * other six keys are optional. A failed parse returns null, which CourseGroupInfo uses to drop the
 * entry.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CourseInfo extends BaseEntity {
    public long detailId;
    public String detail;
    //长整型格式 时间
    public long date;
    public String icon;
    public String image;
    public String softwareName;

    public static final Parcelable.Creator<CourseInfo> CREATOR = new Parcelable.Creator<CourseInfo>() {
        public CourseInfo createFromParcel(Parcel source) {
            return new CourseInfo(source);
        }

        public CourseInfo[] newArray(int size) {
            return new CourseInfo[size];
        }
    };

    public CourseInfo() {

    }

    @Override
    public CourseInfo parse(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            sId = jsonObject.getLong("i");
            title = jsonObject.getString("k");

            // Optional keys are assigned only when present, so on a fresh object an absent key
            // leaves 0 or null. A present key whose value has the wrong type still throws and
            // fails the whole parse.
            if (jsonObject.has("b0"))
                detailId = jsonObject.getLong("b0");
            if (jsonObject.has("a6"))
                detail = jsonObject.getString("a6");
            if (jsonObject.has("a5"))
                date = jsonObject.getLong("a5");
            if (jsonObject.has("j"))
                icon = jsonObject.getString("j");
            if (jsonObject.has("ax"))
                image = jsonObject.getString("ax");
            if (jsonObject.has("ae"))
                softwareName = jsonObject.getString("ae");
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null here, unlike BookUrlInfo and ClassifyInfo, which return this on error.
            return null;
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Both longs go first, then the four strings. The Parcel constructor below reads them in
        // this same order after super, so the two must be changed together.
        dest.writeLong(this.detailId);
        dest.writeLong(this.date);
        dest.writeString(this.detail);
        dest.writeString(this.icon);
        dest.writeString(this.image);
        dest.writeString(this.softwareName);
    }

    private CourseInfo(Parcel in) {
        super(in);
        this.detailId = in.readLong();
        this.date = in.readLong();
        this.detail = in.readString();
        this.icon = in.readString();
        this.image = in.readString();
        this.softwareName = in.readString();
    }
}
