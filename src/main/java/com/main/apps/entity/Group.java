package com.main.apps.entity;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * 带子项的条目（专题、教程分组、清理分组）
 */
public class Group extends BaseEntity {

    public ArrayList<? extends BaseEntity> mList;

    public Group() {
    }

    @SuppressWarnings("unchecked")
    public Group(Parcel in) {
        super(in);
        mList = in.readArrayList(BaseEntity.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mList);
    }
}
