/*
 * Sends package detection reports in the background. report builds one JSON entry per package,
 * holding its APK MD5, version code and optional extra JSON, and passes the array to DxbbReporter
 * on a TaskExecutor thread when the network is available. The volatile reporting flag lets only
 * one such job be scheduled at a time; calls made while it is set are dropped, not queued.
 */
package garvorio;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad 检测报告上传
 */
public class AdResReporter {

    private static AdResReporter instance;
    /**
     * Must be set through setContext before a report runs; while it is null, the job only logs and
     * sends nothing.
     */
    private static Context appContext;

    public static final boolean debug = AdUtils.debug;
    private volatile static boolean reporting = false;

    public static void setContext(Context c) {
        appContext = c;
    }

    public static AdResReporter getInstance() {
        synchronized (AdResReporter.class) {
            if (instance == null) {
                instance = new AdResReporter();
            }
            return instance;
        }
    }

    public void report(final List<String> packageNames, final String tm) {

        if (reporting) {
            return;
        }
        reporting = true;
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {

                if (appContext != null && NetworkUtils.isNetworkAvailable(appContext)) {

                    JSONArray resultArray = buildReportArray(appContext, packageNames, tm);
                    if (null != resultArray) {

                        try {
                            DxbbReporter.report(appContext, resultArray);
                        } catch (DxbbReporter.ReportException e) {
                            if (debug) {
                                YhdsLog.warnWithException("AdResReport", "report failed", e);
                            }
                        }
                    }

                } else {
                    if (debug) {
                        Log.e("AdResReport", "Network error,report failed");
                    }
                }
                // Cleared on each normal exit of the job, including when the network is
                // unavailable, so the next report call can go ahead.
                reporting = false;
            }
        }, 6);

    }

    /**
     * An empty list yields an empty array, which is still sent. A tm string that is not valid JSON
     * makes the whole array null, so nothing is sent.
     */
    private JSONArray buildReportArray(Context context, List<String> lst, String tm) {
        JSONArray array = null;
        try {
            array = new JSONArray();
            for (String pkgName : lst) {
                JSONObject object = new JSONObject();
                object.put("type", 9);
                // Uses the static appContext, not the context argument. A package that cannot be
                // read gives an empty md5 and version code 0.
                object.put("md5", SignatureUtils.getInstance(appContext).getPackageMd5(pkgName));
                object.put("pkg", pkgName);
                object.put("vc", SignatureUtils.getInstance(appContext).getVersionCode(pkgName));
                if (tm != null) {
                    object.put("ext", new JSONObject(tm));
                }
                array.put(object);
            }
        } catch (JSONException e) {
            array = null;
            if (debug) {
                e.printStackTrace();
            }
        }
        return array;
    }

}
