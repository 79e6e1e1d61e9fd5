/*
 * Three data holders: CategoryRecord and PhoneTagRecord are read from database cursor rows by
 * fixed column index. PhoneTagRecord and SmsMessage2 turn themselves into JSON objects, and
 * SmsMessage2 can also be built from a FirewallSms or an SmsInMessage. A type of -3 on SmsMessage2
 * marks an undo entry, which is written with an undo flag and a positive type.
 */
package garvorio;

import android.database.Cursor;
import android.text.TextUtils;

import com.daldato.optimizer.engine.antispam.model.FirewallSms;
import com.daldato.optimizer.engine.antispam.model.SmsInMessage;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsModels {
    private static final boolean debug = EngineConfig.debugEnabled;

    /**
     * Row read from columns 1 to 3. PhoneLabelUtils.refreshLabelCache uses key as the row key and
     * count as a tag id.
     */
    public static class CategoryRecord {
        private String key;
        private String value;
        private int count;

        private CategoryRecord() {
        }

        public String getKey() {
            return this.key;
        }

        public String getValue() {
            return this.value;
        }

        public int getCount() {
            return this.count;
        }

        /**
         * The cursor must already sit on a row; columns 1, 2 and 3 hold key, value and count, and
         * column 0 is not read.
         */
        public static CategoryRecord fromCursor(Cursor cursor) {
            CategoryRecord record = new CategoryRecord();
            record.key = cursor.getString(1);
            record.value = cursor.getString(2);
            record.count = cursor.getInt(3);
            return record;
        }
    }

    public static class PhoneTagRecord implements Serializable {
        private String phone;
        private int tagId;
        private String tag;
        private int status;

        private PhoneTagRecord() {
        }

        public PhoneTagRecord(String phone, int tagId, String tag, int status) {
            this.phone = phone;
            this.tagId = tagId;
            this.tag = tag;
            this.status = status;
        }

        public String getPhone() {
            return this.phone;
        }

        public String getTag() {
            return this.tag;
        }

        public int getTagId() {
            return this.tagId;
        }

        public int getStatus() {
            return this.status;
        }

        public static PhoneTagRecord fromCursor(Cursor cursor) {
            SmsModels.PhoneTagRecord record = new SmsModels.PhoneTagRecord();

            record.tagId = cursor.getInt(1);
            // Column order differs from field order: 1 is the tag id, 2 the phone, 3 the tag and 4
            // the status.
            record.status = cursor.getInt(4);
            record.phone = cursor.getString(2);
            record.tag = cursor.getString(3);
            return record;
        }

        public boolean isSynced() {
            // Status 0 counts as synced; any other value is written as an undo.
            return this.status == 0;
        }

        /**
         * Always carries type 6. Status 0 adds tagid and tag, while any other status adds only
         * undo=1. Example: status 2 gives {phone, type:6, undo:1}.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("phone", this.phone);
                json.put("type", 6);
                if (!isSynced()) {
                    json.put("undo", 1);
                } else {
                    json.put("tagid", this.tagId);
                    json.put("tag", this.tag);
                }
            } catch (JSONException e) {
                if (SmsModels.debug) {
                    e.printStackTrace();
                }

            }

            return json;
        }
    }

    public static final class SmsMessage2 {
        public int id;
        public String address;
        public String body;
        public long date;
        public int type = 0;

        public int reason;

        public String categoryId;

        /**
         * -3 means no cell id; toJson writes cellid only for values above -3.
         */
        public int cellId = -3;
        public String serviceCenter = null;

        /**
         * -1 means unset; toJson writes isp only at 0 or above.
         */
        public int isp = -1;
        public int sendCount;
        public String dbVersion;
        public String btsInfo;
        public JSONObject btsInfoV2;
        private String md5 = null;

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        /**
         * Computed once from address + " : " + body and then kept, so a later change to address or
         * body does not refresh it; setMd5 replaces it.
         */
        public String getMd5() {
            if (this.md5 == null) {
                this.md5 = HashUtil.md5(this.address + " : " + this.body);
            }
            return this.md5;
        }

        /**
         * Only type -3 adds undo=1, and the sign is dropped, so -3 is sent as type 3 with the undo
         * flag. Optional keys are added only when set: cid when non-empty, cellid above -3, reason
         * above 0, sc when non-null, isp at 0 or above.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("address", this.address);
                json.put("body", this.body);
                json.put("date", this.date);
                if (this.type == -3) {
                    json.put("undo", 1);
                }
                json.put("type", Math.abs(this.type));
                json.put("md5", getMd5());
                if (!TextUtils.isEmpty(this.categoryId)) {
                    json.put("cid", this.categoryId);
                }
                json.put("dbv", this.dbVersion);
                if (this.cellId > -3) {
                    json.put("cellid", this.cellId);
                }

                if (this.reason > 0) {
                    json.put("reason", this.reason);
                }

                if (this.serviceCenter != null) {
                    json.put("sc", this.serviceCenter);
                }

                if (this.isp >= 0) {
                    json.put("isp", this.isp);
                }

                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }return json;
        }

        /**
         * Writes every field unconditionally, including the sentinels cellId -3 and isp -1; null
         * sc, bts or bts_v2 leave those keys out. The cell key here is "cellId", not toJson's
         * "cellid".
         */
        public JSONObject toCompactJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("address", this.address);
                json.put("body", this.body);
                json.put("date", this.date);
                json.put("md5", getMd5());
                json.put("dbv", this.dbVersion);
                json.put("cellId", this.cellId);
                json.put("sc", this.serviceCenter);
                json.put("isp", this.isp);
                json.put("bts", this.btsInfo);
                json.put("bts_v2", this.btsInfoV2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public SmsMessage2() {
        }

        /**
         * A reported message gets type -3 and cellId -3 and no service center; any other message
         * gets type 1 and copies the cell id and service center. Tag 59 leaves reason at 0, which
         * toJson omits.
         */
        public SmsMessage2(FirewallSms fSms) {
            this.address = fSms.address;
            this.body = fSms.body;
            this.date = fSms.date;
            this.type = (fSms.isReport ? -3 : 1);
            if (fSms.tag != 59) {
                this.reason = fSms.tag;
            }

            this.categoryId = fSms.categoryId;

            if (this.type == -3) {
                this.cellId = -3;
            } else {
                this.cellId = fSms.cellId;
                this.serviceCenter = fSms.serviceCenter;
            }
        }

        /**
         * Cell id, service center and isp keep their unset defaults, so toJson leaves them out.
         */
        public SmsMessage2(SmsInMessage msg, int type) {
            this.address = msg.address;
            this.body = msg.body;
            this.date = msg.date;
            this.type = type;
        }
    }
}
