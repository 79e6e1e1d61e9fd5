/*
 * Base model for list items built from compact JSON and passed between Android components as
 * Parcels. parse reads the numeric "p" key to pick a concrete subclass and hands the same text to
 * that subclass's own parse. writeToParcel and the Parcel constructor carry the shared fields in a
 * fixed order, and each subclass extends it by writing its own fields after super's.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldato.optimizer.engine.trash.TrashType;

import java.util.Comparator;

import org.json.JSONObject;

public class BaseEntity implements Parcelable {
    public static final Parcelable.Creator<BaseEntity> CREATOR = new Parcelable.Creator<BaseEntity>() {
        public BaseEntity createFromParcel(Parcel source) {
            return new BaseEntity(source);
        }

        public BaseEntity[] newArray(int size) {
            return new BaseEntity[size];
        }
    };
    public static final int TYPE_APP = 1;
    public static final int TYPE_SUBJECT = 8;
    public static final int TYPE_SCROLLING = 9;
    public static final int TYPE_COURSE = 21;
    public long sId;
    public long mId;
    public int mType;
    public long fromId = -1L;
    public String title;
    public TrashType trashType;
    public int position;
    public long from;
    public long cacheSize;

    public BaseEntity() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: sId, mId, mType, title, position, from,
     * fromId. trashType and cacheSize are not read, so they stay at their defaults.
     */
    protected BaseEntity(Parcel in) {
        this.sId = in.readLong();
        this.mId = in.readLong();
        this.mType = in.readInt();
        this.title = in.readString();
        this.position = in.readInt();
        this.from = in.readLong();
        this.fromId = in.readLong();
    }

    public BaseEntity parse(String jsonStr) {
        BaseEntity entity = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int tp = jsonObject.getInt("p");
            // For example, p=9 and p=8 both give a SubjectInfo, and p=21 gives a CourseGroupInfo.
            // Any other value leaves entity null, and null is returned.
            switch (tp) {
                case TYPE_APP:
                    entity = new AppInfo();
                    break;
                case TYPE_SCROLLING:
                case TYPE_SUBJECT:
                    entity = new SubjectInfo();
                    break;
                case TYPE_COURSE:
                    entity = new CourseGroupInfo();
                    break;
            }
            if (entity != null)
                entity.parse(jsonStr);
        } catch (Exception e) {
            // A missing or non-integer "p", bad JSON, or any exception thrown by the subclass
            // parse all end as null.
            entity = null;
        }
        return entity;
    }

    /**
     * The default ordering treats every pair as equal. ComparatorImpl delegates here, so sorting
     * only reorders items whose class overrides this.
     */
    public int compare(BaseEntity another) {
        return 0;
    }

    public static class ComparatorImpl implements Comparator<BaseEntity> {

        @Override
        public int compare(BaseEntity app1, BaseEntity app2) {
            return app1.compare(app2);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.sId);
        dest.writeLong(this.mId);
        dest.writeInt(this.mType);
        dest.writeString(this.title);
        dest.writeInt(this.position);
        dest.writeLong(this.from);
        dest.writeLong(this.fromId);
    }
}
