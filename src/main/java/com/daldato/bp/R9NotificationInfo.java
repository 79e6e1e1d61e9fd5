/*
 * Carries a notification record and its displayed details between processes as a Parcelable, with
 * a nested Parcelable holding a name, a flag and a count. Each class writes its fields in a fixed
 * order. Its constructor, which its CREATOR calls, reads them back in that same order, so any new
 * field must go into writeToParcel and readFromParcel at the same position.
 */
package com.daldato.bp;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

public class R9NotificationInfo implements Parcelable {

    public int id;
    public int userId;
    /**
     * May be null. The parcel holds a 0 or 1 marker before it, so the reader knows whether
     * Notification data follows.
     */
    public Notification notification;
    public String title;
    public String text;
    public int count;
    public String channel;
    /**
     * enabled and priority are never written to or read from the parcel, so an instance built from
     * a Parcel keeps these initial values: true and PRIORITY_DEFAULT.
     */
    public boolean enabled = true;
    public int priority = Notification.PRIORITY_DEFAULT;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(userId);
        if (notification == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            notification.writeToParcel(out, flags);
        }
        out.writeString(title);
        out.writeString(text);
        out.writeInt(count);
        out.writeString(channel);
    }

    /**
     * The raw Creator type makes createFromParcel and newArray return Object; the typed helpers
     * below do the actual construction.
     */
    public static final Parcelable.Creator<R9NotificationInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return newInstance(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        public R9NotificationInfo newInstance(Parcel source) {
            return new R9NotificationInfo(source);
        }

        public R9NotificationInfo[] newArrayOf(int size) {
            return new R9NotificationInfo[size];
        }
    };

    public R9NotificationInfo(Parcel source) {
        readFromParcel(source);
    }

    public void readFromParcel(Parcel in) {
        id = in.readInt();
        userId = in.readInt();
        // Reads the presence marker written by writeToParcel; any nonzero value means a
        // Notification follows.
        if (in.readInt() != 0) {
            notification = Notification.CREATOR.createFromParcel(in);
        } else {
            notification = null;
        }
        title = in.readString();
        text = in.readString();
        count = in.readInt();
        channel = in.readString();
    }

    public static class R9NotificationExtraInfo implements Parcelable {
        public boolean flag;
        public int count;
        public String name;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The order here is name, flag, count, and readFromParcel must read in that same
            // order.
            out.writeString(name);
            out.writeInt(flag ? 1 : 0);
            out.writeInt(count);
        }

        public static final Parcelable.Creator<R9NotificationExtraInfo> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return newInstance(source);
            }

            @Override
            public Object[] newArray(int size) {
                return newArrayOf(size);
            }

            public R9NotificationExtraInfo newInstance(Parcel source) {
                return new R9NotificationExtraInfo(source);
            }

            public R9NotificationExtraInfo[] newArrayOf(int size) {
                return new R9NotificationExtraInfo[size];
            }
        };

        public R9NotificationExtraInfo(Parcel source) {
            readFromParcel(source);
        }

        public void readFromParcel(Parcel in) {
            name = in.readString();
            // flag travels as an int, 1 for true and 0 for false; only exactly 1 reads back as
            // true.
            flag = in.readInt() == 1;
            count = in.readInt();
        }
    }
}
