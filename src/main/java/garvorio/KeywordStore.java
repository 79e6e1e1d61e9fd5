/*
 * Holds a static set of user keywords, loaded from AntiSpamDatabase and matched against message
 * bodies. containsKeyword matches when any keyword appears inside the body, while equalsKeyword
 * needs an identical string. Adding, removing and replacing change only the in-memory set, not the
 * database. The set is the lock for every method.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 关键字的内存缓存与查询。
 */
public class KeywordStore {

    private HashSet<String> keywords;

    private static KeywordStore instance = new KeywordStore();

    private KeywordStore() {
        keywords = new HashSet<String>();
    }

    public static void load(final Context context) {
        synchronized (instance.keywords) {
            // Cleared before the read, so an empty database result leaves no keywords.
            instance.keywords.clear();
            ArrayList<String> list = AntiSpamDatabase.getInstance(context).getUserKeywords();
            if (list != null && !list.isEmpty()) {
                for (String key : list) {
                    instance.keywords.add(key);
                }
                if (EngineConfig.debugEnabled) {
                    Log.i("KeywordsDataStore", "KeywordDataStore mData: " + instance.keywords);
                }
            }
        }
    }

    public static boolean containsKeyword(String body) {
        synchronized (instance.keywords) {
            // A null or blank body, or an empty set, never matches. The trimming is used only for
            // this check; matching uses the body as given.
            if (instance.keywords.isEmpty()
                    || body == null
                    || TextUtils.isEmpty(body.trim())) {
                return false;
            }

            Iterator<String> iter = instance.keywords.iterator();
            while (iter.hasNext()) {
                // Substring test: for example, the keyword loan matches the body cheap loan today.
                // An empty keyword would match any non-blank body.
                if (body.contains(iter.next())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 判断是否有与body完全相同的关键字
     */
    public static boolean equalsKeyword(String body) {
        synchronized (instance.keywords) {
            if (instance.keywords.isEmpty()
                    || body == null
                    || TextUtils.isEmpty(body.trim())) {
                return false;
            }

            Iterator<String> iter = instance.keywords.iterator();
            while (iter.hasNext()) {
                if (TextUtils.equals(iter.next(), body)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static void addKeyword(String newOne) {
        synchronized (instance.keywords) {
            instance.keywords.add(newOne);
        }
    }

    public static void removeKeyword(String toDel) {
        synchronized (instance.keywords) {
            instance.keywords.remove(toDel);
        }
    }
    
    public static void replaceKeyword(String old, String current) {
        // The remove and the add each take the lock separately, so another thread can see neither
        // keyword in between. Equal arguments leave the set unchanged.
        if (!TextUtils.equals(old, current)) {
            removeKeyword(old);
            addKeyword(current);
        }
    }
}
