package garvorio;

import java.util.HashMap;

/**
 * Token table of the text classifiers.
 */
public class TokenFeatureMap<K, V> extends HashMap<K, V> {

    /** Size hint before a model is loaded; the map grows by itself as tokens are put. */
    public void ensureCapacity(int count) {
    }
}
