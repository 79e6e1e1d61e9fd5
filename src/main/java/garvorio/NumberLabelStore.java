/*
 * load replaces the map with the records from getReportNumbers(null), keyed by each record's
 * getKey. getLabel returns the matching record's getValue, or null if there is none. Both lock on
 * the map. Keys are compared as given, so numbers must be passed in the same form they were stored
 * in.
 */
package garvorio;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 号码标记的内存缓存，以号码为键查询标记。
 */
public class NumberLabelStore {

    private HashMap<String, SmsModels.CategoryRecord> labels;

    private static NumberLabelStore instance = new NumberLabelStore();

    private NumberLabelStore() {
        labels = new HashMap<String, SmsModels.CategoryRecord>();
    }

    public static void load(Context context) {
        synchronized (instance.labels) {
            instance.labels.clear();
            ArrayList<SmsModels.CategoryRecord> list =
                    AntiSpamDatabase.getInstance(context.getApplicationContext()).getReportNumbers(null);
            if (list != null && !list.isEmpty()) {
                for (SmsModels.CategoryRecord cr : list) {
                    // A record with a repeated key overwrites the earlier one.
                    instance.labels.put(cr.getKey(), cr);
                }
            }
        }
    }

    public static String getLabel(String number) {
        synchronized (instance.labels) {
            SmsModels.CategoryRecord cr = instance.labels.get(number);
            return cr != null ? cr.getValue() : null;
        }
    }
}
