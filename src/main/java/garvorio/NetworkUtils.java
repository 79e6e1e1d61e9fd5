package garvorio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Opens an HTTP connection; fails with IOException when the url is blank or not HTTP. */
    public static HttpURLConnection openConnection(Context context, String url) throws IOException {
        if (!isNetworkAvailable(context)) {
            throw new IOException("no network");
        }
        Object conn = new URL(url).openConnection();
        if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("not an http url: " + url);
        }
        return (HttpURLConnection) conn;
    }
}
