/*
 * Holds a user's achievement statistics, a sorted list of PhoneLabel entries, and the parsers that
 * build phone labels. Labels are created from database cursors, from "number|index|count" strings,
 * or from server JSON whose "datas" object maps each number to either a "poi" record or a
 * "reports" array. For a reports array, pickTopReport keeps the entry with the highest count and
 * attaches all parsed reports to it. The show-log list is re-sorted on every change by
 * PhoneLabelComparator: count descending, then number by Collator.
 */
package com.daldato.optimizer.engine.antispam.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvorio.AntiSpamDatabase;
import garvorio.EngineConfig;
import garvorio.PhoneLabelUtils;
import garvorio.YhdsLog;

/**
 * The plain public counters and levels carry no logic. Only the show-log list is kept in a sorted
 * order.
 */
public class AchieveInfo implements Serializable {


    public float rankPercent = 0;
    public long rankNumber = 0;
    public String levelName;
    public String level = "0";
    public int currentLevelCount = 0;
    public int nextLevelCount = 1;
    public int helpOtherCount = 0;
    public int reportSmsCount = 0;
    public int markNumberCount = 0;
    private ArrayList<PhoneLabel> showLogList = new ArrayList<>();
    public boolean isupgrade;
    public long lastRefershTime;

    public ArrayList<PhoneLabel> getShowLogList() {
        return showLogList;
    }

    /**
     * The whole list is re-sorted after each insert, so it stays ordered by count descending even
     * when entries are added one at a time. A null list is recreated first.
     */
    public void addShowLog(PhoneLabel showLog) {
        if (showLogList == null) {
            showLogList = new ArrayList<>();
        }
        showLogList.add(showLog);
        Collections.sort(showLogList, new PhoneLabelComparator());
    }

    /**
     * The caller's list is stored by reference and sorted in place, so the caller sees the new
     * order and later changes made through either reference are shared.
     */
    public void setShowLogList(ArrayList<PhoneLabel> showLogList) {
        this.showLogList = showLogList;
        Collections.sort(showLogList, new PhoneLabelComparator());
    }

    @Override
    public String toString() {
        return "AchieveInfo [rankPercent=" + rankPercent + "rankNumber=" + rankNumber
                + ", level=" + level + ", levelName=" + levelName + ", currentLevelCount="
                + currentLevelCount + ", nextLevelCount=" + nextLevelCount + ", helpOtherCount="
                + helpOtherCount + ", markNumberCount=" + markNumberCount
                + ", reportSmsCount=" + reportSmsCount
                + ", mShowLogList=" + showLogList + "]";
    }

    /**
     * Sorts by count descending and breaks ties with the default-locale Collator on the number.
     * For example, counts 5 for "b", 3 for "a" and 5 for "c" sort as b(5), c(5), a(3).
     */
    static class PhoneLabelComparator implements Comparator {

        private PhoneLabelComparator() {
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareLabels((PhoneLabel)arg0, (PhoneLabel)arg1);
        }

        /**
         * Returning -1 when the first count is larger puts higher counts first. Only equal counts
         * fall through to the number comparison.
         */
        public int compareLabels(PhoneLabel labelModel1, PhoneLabel labelModel2) {
            return labelModel1.getCount() > labelModel2.getCount() ? -1
                    : (labelModel1.getCount() < labelModel2.getCount() ? 1
                            : Collator.getInstance().compare(labelModel1.getNumber(), labelModel2.getNumber()));
        }
    }

    /**
     * A number and name pair with a type. The private constructor means instances come only from
     * the two factories.
     */
    public static class PhoneLabelPublicModel implements Serializable {
        private String number;
        private String name;
        private int type;

        /**
         * Reads the number from column 1 and the name from column 2, so the cursor's projection
         * must put them there. type is not read from the cursor.
         */
        public static PhoneLabelPublicModel create(Cursor cursor) {
            if (cursor == null) {
                return null;
            }
            PhoneLabelPublicModel mapping = new PhoneLabelPublicModel();
            mapping.number = cursor.getString(1);
            mapping.name = cursor.getString(2);
            return mapping;
        }

        private PhoneLabelPublicModel() {
        }

        public static PhoneLabelPublicModel create(String number, String name, int type) {
            PhoneLabelPublicModel mapping = new PhoneLabelPublicModel();
            mapping.number = number;
            mapping.name = name;
            mapping.type = type;
            return mapping;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public int getType() {
            return type;
        }

    }

    /**
     * A phone label with a reporting count, a label index and text, an optional company name, a
     * user-marked flag and, when built from reports, the full list of parsed reports. It is
     * Cloneable so pickTopReport can copy the winning entry.
     */
    public static class PhoneLabel implements Serializable, Cloneable {

        private static final boolean DEBUG = EngineConfig.debugEnabled;

        private int labelIndex = -1;
        private String number;
        private int count;
        private String label;
        private String companyName;
        private boolean markedByUser;
        private ArrayList<PhoneLabel> otherPhoneLabels;
        /**
         * type starts at -1, the same value as TYPE_UNCHECKED_PUBLIC_LOCATION. Only the poi
         * parsing path sets it from the "status" field.
         */
        private int type = -1;
        public static final int TYPE_UNCHECKED_PUBLIC_LOCATION = -1;
        public static final int TYPE_CHECKED_PUBLIC_LOCATION = 3;

        private PhoneLabel() {
        }

        public PhoneLabel(String number, String label, int count, int labelIndex, String companyName) {
            this.number = number;
            this.count = count;
            this.labelIndex = labelIndex;
            this.label = label;
            this.companyName = companyName;
        }

        public PhoneLabel(String number, String label, int count, int labelIndex, boolean markedByUser) {
            this.number = number;
            this.count = count;
            this.labelIndex = labelIndex;
            this.label = label;
            this.markedByUser = markedByUser;
        }

        /**
         * Reads the number from the column at PhoneLabelColumns.LABEL_INDEX, the label index from
         * column 2 and the count from column 3.
         */
        public static PhoneLabel create(Context context, Cursor cursor) {
            if (cursor == null) {
                return null;
            }
            PhoneLabel mapping = new PhoneLabel();
            mapping.number = cursor.getString(AntiSpamDatabase.PhoneLabelColumns.LABEL_INDEX);
            mapping.labelIndex = cursor.getInt(2);
            try {
                String num = String.valueOf(mapping.labelIndex);
                String tagName = PhoneLabelUtils.getTagName(mapping.labelIndex);
                // A non-empty tag name from PhoneLabelUtils wins. Otherwise the user code string
                // is parsed as JSON and looked up with the label index as a string key, and
                // optString gives "" when the key is missing. A JSONException leaves label null.
                mapping.label = TextUtils.isEmpty(tagName) ? new JSONObject(PhoneLabelUtils.getUserCode()).optString(num) : tagName;
            } catch (JSONException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
            mapping.count = cursor.getInt(3);
            return mapping;
        }

        /**
         * Parses "number|labelIndex|count". For example, "10086|3|7" gives number 10086,
         * labelIndex 3 and count 7. The pipe is escaped because split takes a regex. Fewer than
         * three fields or a non-integer field throws inside the try, which returns null, and extra
         * fields are ignored.
         */
        public static PhoneLabel fromString(String str) {
            PhoneLabel dataItem = null;
            if (!TextUtils.isEmpty(str)) {
                try {
                    String[] datas = str.split("\\|");
                    PhoneLabel parsed = new PhoneLabel();
                    parsed.number = datas[0];
                    parsed.labelIndex = Integer.parseInt(datas[1]);
                    parsed.count = Integer.parseInt(datas[2]);
                    dataItem = parsed;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return dataItem;
        }

        /**
         * Reads phone, tag, tagId and count with opt getters, so missing keys give "" or 0 instead
         * of failing.
         */
        public static PhoneLabel fromJson(JSONObject obj) {
            if (obj == null) {
                return null;
            }
            PhoneLabel phoneLabel = new PhoneLabel();
            phoneLabel.number = obj.optString("phone");
            phoneLabel.label = obj.optString("tag");
            phoneLabel.labelIndex = obj.optInt("tagId");
            phoneLabel.count = obj.optInt("count");
            return phoneLabel;
        }

        /**
         * Looks up datas[number]. A "poi" object takes precedence and fills companyName and type.
         * Otherwise a "reports" array is reduced by pickTopReport. If datas is missing, the number
         * is absent or neither key exists, the result is a label holding only the number rather
         * than null.
         */
        public static PhoneLabel create(JSONObject json, String number) {
            if (json == null || TextUtils.isEmpty(number)) {
                return null;
            }
            PhoneLabel phoneLabel = new PhoneLabel();
            phoneLabel.number = number;
            try {
                if (json.has("datas")) {
                    JSONObject datas = json.getJSONObject("datas");
                    if (datas.has(number)) {
                        JSONObject contentJson = datas.optJSONObject(number);
                        if (contentJson.has("poi")) {
                            JSONObject poi = contentJson.getJSONObject("poi");
                            phoneLabel.companyName = poi.getString("name");
                            phoneLabel.type = poi.optInt("status");
                            return phoneLabel;
                        } else if (contentJson.has("reports")) {
                            JSONArray reports = contentJson.optJSONArray("reports");
                            if (reports != null) {
                                // The label is replaced by the top report, which is null for an
                                // empty array or when any report lacks count or id. In that case
                                // the method returns null.
                                phoneLabel = pickTopReport(reports);
                                if (phoneLabel != null) {
                                    phoneLabel.number = number;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }

            // A JSONException, for example a poi without "name", is caught here, and the label is
            // returned with whatever fields were set before the failure.
            return phoneLabel;
        }

        /**
         * Parses every report object, skipping non-object entries, then chooses the entry with the
         * strictly highest count. Ties keep the earliest entry, and all-zero counts keep index 0.
         * For example, counts [2, 5, 5] choose index 1. The choice is a shallow clone that gets
         * the complete parsed list, including the original of itself, as its other labels. Any
         * exception makes the result null.
         */
        private static PhoneLabel pickTopReport(JSONArray reports) {
            PhoneLabel dataItem = null;
            int length;
            length = reports.length();

            try {
                ArrayList<PhoneLabel> labels = new ArrayList<PhoneLabel>();
                for (int i = 0; i < length; i++) {
                    JSONObject report = reports.optJSONObject(i);
                    if (report != null) {
                        labels.add(parseReport(report));
                    }
                }
                // maxCount starts at 0, so only positive counts move pos away from the first
                // entry.
                int maxCount = 0;
                int pos = 0;
                if (!labels.isEmpty()) {
                    for (int i = 0; i < labels.size(); i++) {
                        int count = labels.get(i).getCount();
                        if (count > maxCount) {
                            maxCount = count;
                            pos = i;
                        }
                    }
                    dataItem = (PhoneLabel) labels.get(pos).clone();
                    if (!labels.isEmpty()) {
                        dataItem.setOtherPhoneLabeles(labels);
                    }
                }
            } catch (Exception e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }

            return dataItem;
        }

        /**
         * The batch version of the single-number parser returns a map from number to label. It
         * returns null only for null input or an empty number list. Without "datas" it returns an
         * empty map.
         */
        public static HashMap<String, PhoneLabel> create(JSONObject json, List<String> numbers) {
            if (json == null || numbers == null || numbers.isEmpty()) {
                return null;
            }
            HashMap<String, PhoneLabel> mappings = new HashMap<String, PhoneLabel>();
            JSONArray reports;
            try {
                if (json.has("datas")) {
                    JSONObject datas = json.getJSONObject("datas");
                    for (String number : numbers) {
                        // Numbers missing from datas get no map entry. A number whose object has
                        // neither poi nor reports maps to a blank label whose number field is not
                        // set.
                        if (datas.has(number)) {
                            PhoneLabel dataItem = new PhoneLabel();
                            JSONObject contentJson = datas.optJSONObject(number);
                            if (contentJson.has("poi")) {
                                JSONObject poi = contentJson.getJSONObject("poi");
                                dataItem.companyName = poi.getString("name");
                                dataItem.type = poi.optInt("status");
                            } else if (contentJson.has("reports")) {
                                reports = contentJson.optJSONArray("reports");
                                if (reports != null) {
                                    // When pickTopReport returns null, the check below keeps the
                                    // number out of the map.
                                    dataItem = pickTopReport(reports);
                                    if (dataItem != null) {
                                        dataItem.number = number;
                                    }
                                }
                            }

                            if (dataItem != null) {
                                if (DEBUG) {
                                    YhdsLog.debug("PhoneLabel", dataItem.toString());
                                }
                                mappings.put(number, dataItem);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }

            return mappings;
        }

        /**
         * count and id are required and throw if missing. "name" is read only when PhoneLabelUtils
         * has no tag name for the id, because the ternary evaluates just one branch.
         */
        private static PhoneLabel parseReport(JSONObject report) throws JSONException {
            PhoneLabel mapping = new PhoneLabel();

            mapping.count = report.getInt("count");
            mapping.labelIndex = report.getInt("id");
            String tagName = PhoneLabelUtils.getTagName(mapping.labelIndex);
            mapping.label = TextUtils.isEmpty(tagName) ? report.getString("name") : tagName;

            return mapping;
        }

        public int getLabelIndex() {
            return labelIndex;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getNumber() {
            return number;
        }

        public int getCount() {
            return count;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public boolean isMarkedByUser() {
            return markedByUser;
        }

        public void setMarkedByUser(boolean markedByUser) {
            this.markedByUser = markedByUser;
        }

        public void setOtherPhoneLabeles(ArrayList<PhoneLabel> otherPhoneLabels) {
            this.otherPhoneLabels = otherPhoneLabels;
        }

        public ArrayList<PhoneLabel> getOtherPhoneLabeles() {
            return otherPhoneLabels;
        }

        @Override
        public String toString() {
            return "PhoneLabelMappingModel:[mLabelNum=" + labelIndex + ",mNumber=" + number + ",mCount=" + count
                    + ",mLabel=" + label + ",mCompanyName=" + companyName + ",mOhterPhoneLabeles=" + otherPhoneLabels
                    + "]";
        }

        /**
         * Object.clone makes a shallow copy, so the clone shares its otherPhoneLabels list and
         * string references with the original.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
