package garvorio;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 号码标记的内存缓存，以号码为键查询标记。
 */
public class NumberLabelStore {

    private HashMap<String, CategoryTable.CategoryRecord> labels;

    private static NumberLabelStore instance = new NumberLabelStore();

    private NumberLabelStore() {
        labels = new HashMap<String, CategoryTable.CategoryRecord>();
    }

    public static void load(Context context) {
        synchronized (instance.labels) {
            instance.labels.clear();
            ArrayList<CategoryTable.CategoryRecord> list =
                    AntiSpamDatabase.getInstance(context.getApplicationContext()).queryCategoryRecords(null);
            if (list != null && !list.isEmpty()) {
                for (CategoryTable.CategoryRecord cr : list) {
                    instance.labels.put(cr.getKey(), cr);
                }
            }
        }
    }

    public static String getLabel(String number) {
        synchronized (instance.labels) {
            CategoryTable.CategoryRecord cr = instance.labels.get(number);
            return cr != null ? cr.getValue() : null;
        }
    }
}
