/*
 * Carries an incoming text message, built from a cursor row, from a number and body pair, or from
 * a Parcel. fromCursor reads positions 0 to 5, and the Parcel holds the same six fields in the
 * same order. publicLocation and cellId appear in neither, so they are lost when a message is
 * parceled and must be set afterwards.
 */
package com.daldato.optimizer.engine.antispam.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 短信实体
 */
public class SmsInMessage implements Parcelable {
    public long id;
    public String body;
    public String address;
    public long date;
    public boolean read;
    public String service_center;//短信中心号码
    private String publicLocation;  //服务器公共区域标识
    public int cellId;

    public static SmsInMessage fromCursor(Cursor cursor) {
        SmsInMessage sms = new SmsInMessage();
        // Columns must be selected as id, body, address, date, read flag and service center, in
        // that order.
        sms.id = cursor.getLong(0);
        sms.body = cursor.getString(1);
        sms.address = cursor.getString(2);
        sms.date = cursor.getLong(3);
        sms.read = cursor.getInt(4) == 1;
        sms.service_center = cursor.getString(5);
        return sms;
    }

    /**
     * Leaves id, date and read at their defaults of 0 and false.
     */
    public SmsInMessage(String phoneNum, String content) {
        this.address = phoneNum;
        this.body = content;
    }

    public String getPublicLocation() {
        return publicLocation;
    }

    public void setPublicLocation(String publicLocations) {
        this.publicLocation = publicLocations;
    }

    public SmsInMessage() {
    }

    private SmsInMessage(Parcel in) {
        this.id = in.readLong();
        this.body = in.readString();
        this.address = in.readString();
        this.date = in.readLong();
        // The read flag is stored as an int, with 1 for true.
        this.read = in.readInt() == 1;
        this.service_center = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(body);
        dest.writeString(address);
        dest.writeLong(date);
        dest.writeInt(read ? 1 : 0);
        dest.writeString(service_center);
    }

    public static final Creator<SmsInMessage> CREATOR = new Creator<SmsInMessage>() {

        @Override
        public SmsInMessage createFromParcel(Parcel source) {
            return new SmsInMessage(source);
        }

        @Override
        public SmsInMessage[] newArray(int size) {
            return new SmsInMessage[size];
        }
    };

    @Override
    public String toString() {
        // Includes publicLocation even though it is not parceled, so a message that crossed a
        // Parcel prints it as null.
        return "SmsMessage [id=" + id + ", body=" + body + ", address="
                + address + ", date=" + date + ", read=" + read
                + ", service_center=" + service_center
                + ", publicLocation=" + publicLocation + "]";
    }
}
