/*
 * Category entity: parse fills sId, title and imageUrl from the JSON keys "c", "e" and "d". The
 * Parcel form appends imageUrl and then descript to the base fields.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ClassifyInfo extends BaseEntity {

    public static final Parcelable.Creator<ClassifyInfo> CREATOR = new Parcelable.Creator<ClassifyInfo>() {
        public ClassifyInfo createFromParcel(Parcel source) {
            return new ClassifyInfo(source);
        }

        public ClassifyInfo[] newArray(int size) {
            return new ClassifyInfo[size];
        }
    };
    public String imageUrl;
    public String descript;

    public ClassifyInfo() {

    }

    private ClassifyInfo(Parcel in) {
        super(in);
        // Reading imageUrl and then descript mirrors writeToParcel; swapping either side mixes up
        // the two strings.
        imageUrl = in.readString();
        descript = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.imageUrl);
        dest.writeString(this.descript);
    }

    @Override
    public ClassifyInfo parse(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            sId = jsonObject.getLong("c");
            title = jsonObject.getString("e");
            imageUrl = jsonObject.getString("d");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
