/*
 * Holds one intercepted text message as plain public fields, filled from a SpamSmsInfo's message,
 * from a database row via create, or from a Parcel. create reads fixed column positions 0 to 13,
 * and the Parcel constructor reads fields in the same order writeToParcel writes them. Adding a
 * field therefore means changing the query, create, the Parcel constructor and writeToParcel
 * together. location is kept out of both the row mapping and the Parcel, so it must be set again
 * with setLocation after either.
 */
package com.daldato.optimizer.engine.antispam.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 拦截的短信实体
 */
public class FirewallSms implements Parcelable {
    /**
     * Values written to the Parcel for isReport; the reading side compares against 1 directly, so
     * these must stay 1 and 0.
     */
    public static final int SMS_ISREPORT = 1;
    public static final int SMS_NOREPORT = 0;
    public static final int INTERCEPT_ISREAD = 1;
    public static final int INTERCEPT_NOREAD = 0;

    public int id;
    public String body;
    public String address;
    public long date;
    public boolean isRead;
    public int tag;

    public String desc;

    public long interceptDate;
    public boolean interceptRead;
    public boolean isReport;

    public String contact;
    public String categoryId;
    private String location;
    public int cellId;
    public String serviceCenter;//短信中心号码


    /**
     * Requires spamSmsInfo.spamSms to be non-null, since it is read without a check. The
     * interception time is copied from the message's own date, and tag holds the detection reason
     * code. isRead, interceptRead and isReport stay false.
     */
    public FirewallSms(SpamSmsInfo spamSmsInfo) {
        SmsInMessage sms = spamSmsInfo.spamSms;
        id = (int) sms.id;
        body = sms.body;
        address = sms.address;
        date = sms.date;
        tag = spamSmsInfo.reason;

        interceptDate = sms.date;
    }

    private FirewallSms() {
    }

    private FirewallSms(Parcel in) {
        id = in.readInt();
        body = in.readString();
        address = in.readString();
        date = in.readLong();
        // Booleans travel as ints, with 1 meaning true and any other value false.
        isRead = (in.readInt() == 1);
        tag = in.readInt();
        desc = in.readString();
        interceptDate = in.readLong();
        interceptRead = in.readInt() == 1;
        isReport = in.readInt() == 1;
        contact = in.readString();
        categoryId = in.readString();
        cellId = in.readInt();
        serviceCenter = in.readString();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public static FirewallSms create(Cursor cr) {
        FirewallSms fs = new FirewallSms();
        // Keep this corresponding with dao.
        fs.id = cr.getInt(0);
        fs.body = cr.getString(1);
        fs.address = cr.getString(2);
        fs.date = cr.getLong(3);
        fs.isRead = cr.getInt(4) == 1;

        fs.tag = cr.getInt(5);
        fs.desc = cr.getString(6);
        fs.interceptDate = cr.getLong(7);
        fs.interceptRead = cr.getInt(8) == 1;
        fs.isReport = cr.getInt(9) == 1;
        fs.contact = cr.getString(10);
        fs.categoryId = cr.getString(11);
        fs.cellId = cr.getInt(12);
        fs.serviceCenter = cr.getString(13);
        return fs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(body);
        dest.writeString(address);
        dest.writeLong(date);
        dest.writeInt(isRead ? 1 : 0);
        dest.writeInt(tag);
        // An empty or null desc is written as "", so a null desc comes back from the Parcel as an
        // empty string.
        dest.writeString(TextUtils.isEmpty(desc) ? "" : desc);
        dest.writeLong(interceptDate);
        dest.writeInt(interceptRead ? 1 : 0);
        dest.writeInt(isReport ? SMS_ISREPORT : SMS_NOREPORT);
        dest.writeString(contact);
        dest.writeString(categoryId);
        dest.writeInt(cellId);
        dest.writeString(serviceCenter);
    }

    public static final Creator<FirewallSms> CREATOR = new Creator<FirewallSms>() {

        @Override
        public FirewallSms createFromParcel(Parcel source) {
            return new FirewallSms(source);
        }

        @Override
        public FirewallSms[] newArray(int size) {
            return new FirewallSms[size];
        }
    };
}
