/*
 * Shares id, number, date, location and call type across three call-log records, each built from
 * its own cursor layout or constructor. SystemCallLog reads fixed column positions 0 to 5 and adds
 * a name and duration. BlockCallLog reads block-log columns and adds a block type and a name that
 * is set separately. StrangerCallLog reads stranger-log columns and adds a public location and its
 * type. Private no-argument constructors mean cursor records come only from the create factories.
 */
package com.daldato.optimizer.engine.antispam.model;

import android.database.Cursor;

import garvorio.AntiSpamDatabase;

public abstract class CallLog {
    protected long id;
    protected String number;
    protected long date;
    protected String location;
    protected int callType;

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public int getCallType() {
        return callType;
    }

    public static class SystemCallLog extends CallLog {
        private String name;
        private long duration;

        private SystemCallLog() {
        }

        /**
         * Expects the projection order id, name, number, date, duration, type. Columns in any
         * other order would be assigned to the wrong fields.
         */
        public static SystemCallLog create(Cursor cursor) {
            SystemCallLog callLog = new SystemCallLog();
            callLog.id = cursor.getLong(0);
            callLog.name = cursor.getString(1);
            callLog.number = cursor.getString(2);
            callLog.date = cursor.getLong(3);
            callLog.duration = cursor.getLong(4);
            callLog.callType = cursor.getInt(5);
            return callLog;
        }

        public String getName() {
            return name;
        }

        public long getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            return "SystemCallLog [mName=" + name + ", mDuration=" + duration + ", mCallType=" + callType
                    + ", mId=" + id + ", mNumber=" + number + ", mDate=" + date + "]";
        }

    }

    /**
     * blockType separates BLACK_NUMBER (0) from RINGONCE_NUMBER (1). isBlackNumber checks only for
     * 0.
     */
    public static class BlockCallLog extends CallLog {
        public static final int BLACK_NUMBER = 0;
        public static final int RINGONCE_NUMBER = 1;

        private int blockType;
        private String name;

        private BlockCallLog() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isBlackNumber() {
            return blockType == BLACK_NUMBER;
        }

        /**
         * name is not read from the cursor. It stays null until setName is called.
         */
        public static BlockCallLog create(Cursor cursor) {
            BlockCallLog blockLog = new BlockCallLog();
            blockLog.id = cursor.getLong(AntiSpamDatabase.BlockLogsColumns.ID);
            blockLog.number = cursor.getString(AntiSpamDatabase.BlockLogsColumns.NUMBER_INDEX);
            blockLog.date = cursor.getLong(AntiSpamDatabase.BlockLogsColumns.DATE_INDEX);
            blockLog.blockType = cursor.getInt(AntiSpamDatabase.BlockLogsColumns.TYPE_INDEX);
            blockLog.location = cursor.getString(AntiSpamDatabase.BlockLogsColumns.LOCATION_INDEX);
            return blockLog;
        }

    }

    public static class StrangerCallLog extends CallLog {
        private String publicLocation;
        private int publicLocationType;

        private StrangerCallLog() {
        }

        /**
         * id and callType stay 0, and publicLocationType stays 0, for records built with this
         * constructor.
         */
        public StrangerCallLog(String number, String location, String publicLocation, long date) {
            this.number = number;
            this.location = location;
            this.publicLocation = publicLocation;
            this.date = date;
        }

        public StrangerCallLog(String number, String location, String publicLocation, long date, int callType, int publicLocationType) {
            this.number = number;
            this.location = location;
            this.publicLocation = publicLocation;
            this.date = date;
            this.callType = callType;
            this.publicLocationType = publicLocationType;
        }

        public String getPublicLocation() {
            return publicLocation;
        }

        public int getPublicLocationType() {
            return publicLocationType;
        }

        /**
         * Reads every field, including call type and public-location type, from the columns named
         * in StrangerCallLogsColumns.
         */
        public static StrangerCallLog create(Cursor cursor) {
            StrangerCallLog blockLog = new StrangerCallLog();
            blockLog.id = cursor.getLong(AntiSpamDatabase.StrangerCallLogsColumns.ID);
            blockLog.number = cursor.getString(AntiSpamDatabase.StrangerCallLogsColumns.NUMBER_INDEX);
            blockLog.date = cursor.getLong(AntiSpamDatabase.StrangerCallLogsColumns.DATE_INDEX);
            blockLog.location = cursor.getString(AntiSpamDatabase.StrangerCallLogsColumns.LOCATION_INDEX);
            blockLog.publicLocation = cursor.getString(AntiSpamDatabase.StrangerCallLogsColumns.P_LOCATION_INDEX);
            blockLog.callType = cursor.getInt(AntiSpamDatabase.StrangerCallLogsColumns.CALL_TYPE_INDEX);
            blockLog.publicLocationType = cursor.getInt(AntiSpamDatabase.StrangerCallLogsColumns.P_LOCATION_TYPE_INDEX);
            return blockLog;
        }

    }
}
