package garvorio;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A synchronized map that keeps the most recently used entries, at most max of them.
 */
public class LruMap<K, V> {
    private final LinkedHashMap<K, V> map;

    public LruMap(final int max) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > max;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized Map<K, V> getMap() {
        return new LinkedHashMap<K, V>(map);
    }
}
