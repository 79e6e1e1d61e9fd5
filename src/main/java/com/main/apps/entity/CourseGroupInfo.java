/*
 * Group of courses, chosen when BaseEntity.parse sees p=21. It reads a date from "a5" and builds
 * mList from the "b" array by parsing each element as a CourseInfo. In a Parcel, date follows
 * whatever Group writes.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseGroupInfo extends Group {
    public static Parcelable.Creator<CourseGroupInfo> CREATOR = new Parcelable.Creator<CourseGroupInfo>() {
        public CourseGroupInfo[] newArray(int size) {
            return new CourseGroupInfo[size];
        }

        public CourseGroupInfo createFromParcel(Parcel source) {
            return new CourseGroupInfo(source);
        }
    };
    public long date;

    public CourseGroupInfo() {

    }

    @Override
    public CourseGroupInfo parse(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            date = jsonObject.getLong("a5");
            JSONArray jsonArray = jsonObject.getJSONArray("b");
            ArrayList<CourseInfo> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                CourseInfo courseInfo = new CourseInfo();
                // Each element is taken as text and parsed again. A course whose parse fails comes
                // back null and is dropped, so two elements with one bad one give a list of one.
                courseInfo = courseInfo.parse(jsonArray.getString(i));
                if (courseInfo != null) {
                    list.add(courseInfo);
                }
            }
            // mList is replaced only after the whole loop succeeds; if "b" is missing, null is
            // returned and mList keeps its old value.
            mList = list;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return this;
    }

    public CourseGroupInfo(Parcel in) {
        super(in);
        date = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(date);
    }
}
