/*
 * Holds one ad record and moves it between three forms: a JSON string through parse, database rows
 * of the DbContent types through the two convert methods, and an Android Parcel through the
 * private constructor and writeToParcel. Each of these fills the public fields in place on the
 * same object, and the fill methods return it, so callers can chain them after the no-argument
 * constructor.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.main.apps.database.DbContent;

import org.json.JSONObject;

public class ScreenAdInfo extends BaseEntity {

    public String adTitle;
    public String adImageUrl;
    public int adShowTimes;
    public long adStartTime;
    public long adEndTime;
    public long adAppID;
    public long adID;
    public long adCID;
    public String adUrl;

    public ScreenAdInfo() {
    }
    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the base class reads
     * its own; changing either order shifts every later value into the wrong field.
     */
    private ScreenAdInfo(Parcel in) {
        super(in);
        adTitle= in.readString();
        adImageUrl= in.readString();
        adShowTimes= in.readInt();
        adStartTime= in.readLong();
        adEndTime= in.readLong();
        adAppID= in.readLong();
        adID= in.readLong();
        adCID= in.readLong();
        adUrl= in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(adTitle);
        dest.writeString(adImageUrl);
        dest.writeInt(adShowTimes);
        dest.writeLong(adStartTime);
        dest.writeLong(adEndTime);
        dest.writeLong(adAppID);
        dest.writeLong(adID);
        dest.writeLong(adCID);
        dest.writeString(adUrl);



    }

    public static final Parcelable.Creator<ScreenAdInfo> CREATOR = new Parcelable.Creator<ScreenAdInfo>() {
        @Override
        public ScreenAdInfo createFromParcel(Parcel in) {return new ScreenAdInfo(in);}

        @Override
        public ScreenAdInfo[] newArray(int size) {return new ScreenAdInfo[size];}
    };

    @Override
    public ScreenAdInfo parse(String data) {

        // Each get call throws if its key is absent or holds the wrong type; the catch then leaves
        // that field and all later ones with their previous values, so a partly filled object can
        // still be returned.
        try {
            JSONObject jsonObject= new JSONObject(data);
            adTitle= jsonObject.getString(("k"));
            adStartTime= jsonObject.getLong("c8");
            adEndTime= jsonObject.getLong("c9");
            adID= jsonObject.getLong("i");
            adAppID= jsonObject.getLong("cb");
            adCID= jsonObject.getLong("cc");
            adShowTimes= jsonObject.getInt("c6");
            adImageUrl= jsonObject.getString("ca");
            adUrl= jsonObject.getString("au");

        } catch (Exception e) {
            e.printStackTrace();
        }


        return this;
    }

    /**
     * Copies every column including the row id mId, so the result keeps its database identity;
     * convertSecondAd does the same from the second-ad row type.
     */
    public ScreenAdInfo convertScreenAd(DbContent.ScreenAdInfo item){
        adTitle= item.adTitle;
        adStartTime= item.adStartTime;
        adEndTime= item.adEndTime;
        adID= item.adID;
        adAppID= item.adAppID;
        adCID= item.adCID;
        adShowTimes= item.adShowTimes;
        adImageUrl= item.adImageUrl;
        adUrl= item.adUrl;
        mId= item.mId;
        return this;
    }
    public ScreenAdInfo convertSecondAd(DbContent.SecondAdInfo item){
        adTitle= item.adTitle;
        adStartTime= item.adStartTime;
        adEndTime= item.adEndTime;
        adID= item.adID;
        adAppID= item.adAppID;
        adCID= item.adCID;
        adShowTimes= item.adShowTimes;
        adImageUrl= item.adImageUrl;
        adUrl= item.adUrl;
        mId= item.mId;
        return this;
    }
}
