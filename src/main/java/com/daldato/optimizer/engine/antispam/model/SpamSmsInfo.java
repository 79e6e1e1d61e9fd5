/*
 * Wraps a checked text message with its verdict: spamType from the SPAMTYPE constants, a reason
 * code, an optional Category and a server-side reason. Only spamType, reason and the message are
 * written to a Parcel. After unparceling, category is null and serverInterceptReason is back to
 * SERVER_SPAM_NONE through its field initializer.
 */
package com.daldato.optimizer.engine.antispam.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SpamSmsInfo implements Parcelable {

    public static final int SPAMTYPE_SURE_SPAMSMS = 1;
    public static final int SPAMTYPE_UNSURE_SPAMSMS = 2;
    public static final int SPAMTYPE_NOT_SPAMSMS = 3;

    public int spamType;
    public int reason;
    public SmsInMessage spamSms;
    public Category category;
    public int serverInterceptReason = SERVER_SPAM_NONE;

    public SpamSmsInfo(int type, int reason, SmsInMessage sms) {
        this.spamType = type;
        this.reason = reason;
        this.spamSms = sms;
    }

    /**
     * Leaves spamSms null, so the result cannot be passed to FirewallSms's constructor, which
     * reads the message without a check.
     */
    public SpamSmsInfo(int type, int reason) {
        this.spamType = type;
        this.reason = reason;
    }

    /**
     * Sets the reason to REASON_BY_SMART_CLASSIFIER but leaves spamType at 0, which matches no
     * SPAMTYPE constant.
     */
    public SpamSmsInfo(Category category, SmsInMessage sms) {
        this.reason = REASON_BY_SMART_CLASSIFIER;
        this.category = category;
        this.spamSms = sms;
    }

    private SpamSmsInfo(Parcel in) {
        this.spamType = in.readInt();
        this.reason = in.readInt();
        // Uses SmsInMessage's class loader so the nested message's CREATOR can be found when
        // unparceling.
        this.spamSms = in.readParcelable(SmsInMessage.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(spamType);
        dest.writeInt(reason);
        // The flag value 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE; it is passed on to
        // SmsInMessage.writeToParcel, which does not read its flags.
        dest.writeParcelable(spamSms, 1);
    }

    public static final Creator<SpamSmsInfo> CREATOR = new Creator<SpamSmsInfo>() {

        @Override
        public SpamSmsInfo createFromParcel(Parcel source) {
            return new SpamSmsInfo(source);
        }

        @Override
        public SpamSmsInfo[] newArray(int size) {
            return new SpamSmsInfo[size];
        }
    };

    /**
     * Server-side interception reasons are for serverInterceptReason; the local reason codes in
     * the 52 to 60 range are for reason.
     */
    public static final int SERVER_SPAM_NONE = 0;
    public static final int SERVER_SPAM_BY_CONTENT = 1;
    public static final int SERVER_SPAM_BY_NUMBER = 2;
    public static final int SERVER_UNSURE = 3;
    public static final int SERVER_SPAM_BY_BTS = 4;
    public static final int REASON_BY_SMART_BLOCK = 52;
    public static final int REASON_BY_PUBLIC_PHONE = 53;
    public static final int REASON_BY_MANUAL_WHITE_LIST = 54;
    public static final int REASON_BY_MANUAL_BLACK_LIST = 55;
    public static final int REASON_BY_CONTACT_LIST = 56;
    public static final int REASON_BY_STRANGER_LIST = 57;
    public static final int REASON_BY_KEYWORDS = 58;
    public static final int REASON_BY_SMART_CLASSIFIER = 59;
    public static final int REASON_BY_SMART_CLOUD_BLOCK = 60;

    @Override
    public String toString() {
        return "SpamSmsInfo [spamType=" + spamType + ", reason=" + reason
                + ", spamSms=" + spamSms
                + ", serverInterceptReason: " + serverInterceptReason + "]";
    }
}
