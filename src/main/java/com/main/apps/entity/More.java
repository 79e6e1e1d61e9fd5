/*
 * BaseEntity subclass with no fields of its own; its Parcel constructor, writer and CREATOR only
 * pass the BaseEntity part through.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class More extends BaseEntity {

	public More() {
	}

	public More(Parcel in) {
		super(in);
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static Parcelable.Creator<More> CREATOR = new Parcelable.Creator<More>() {
		@Override
		public More[] newArray(int size) {
			return new More[size];
		}

		@Override
		public More createFromParcel(Parcel source) {
			return new More(source);
		}
	};
}
