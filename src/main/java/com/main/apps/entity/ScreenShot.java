/*
 * Holds the small and large image addresses of one screenshot, filled from JSON by parse and
 * carried through an Android Parcel by the constructor and writeToParcel.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ScreenShot extends BaseEntity {
    public String smallImage;
    public String bigImage;

    public ScreenShot() {
    }

    public ScreenShot(Parcel in) {
        super(in);
        smallImage = in.readString();
        bigImage = in.readString();
    }

    @Override
    public ScreenShot parse(String data) {

        // A missing key only prints the exception; if b3 is absent neither field changes, yet the
        // object is still returned.
        try {
            JSONObject sJsonObject = new JSONObject(data);
            smallImage = sJsonObject.getString("b3");
            bigImage = sJsonObject.getString("b4");
        } catch (Exception e) {
            e.printStackTrace();
        }


        return this;
    }

    public static final Parcelable.Creator<ScreenShot> CREATOR = new Parcelable.Creator<ScreenShot>() {
        @Override
        public ScreenShot createFromParcel(Parcel in) {
            return new ScreenShot(in);
        }

        @Override
        public ScreenShot[] newArray(int i) {
            return new ScreenShot[i];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor: base fields, then smallImage, then bigImage.
        super.writeToParcel(dest, flags);
        dest.writeString(smallImage);
        dest.writeString(bigImage);
    }
}
