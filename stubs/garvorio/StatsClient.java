// Stand-in for the maker's usage statistics client (its stats server is not part of this project):
// it writes each event to the log and sends nothing.
package garvorio;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class StatsClient {
    private static StatsClient instance;

    public static synchronized StatsClient getInstance(Context context) {
        if (instance == null) {
            instance = new StatsClient();
        }
        return instance;
    }

    public void reportAlive() {
        Log.d("StatsClient", "alive");
    }

    public void reportStart() {
        Log.d("StatsClient", "start");
    }

    public void reportEvent(String type, String name, Number count) {
        Log.d("StatsClient", type + " " + name + " " + count);
    }

    public void reportJsonEvent(String key, int flags, JSONObject value) {
        Log.d("StatsClient", key + " " + value);
    }
}
