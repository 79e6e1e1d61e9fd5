package garvorio;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.optimizer.engine.IEngineUpdateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据包更新客户端：向数据服务器（ServerUrls.toolsUrl）查询各数据包的最新版本，下载并交给对应的
 * RecurringTask 安装。服务器返回 {"datas":[{"id","version","format","url"}]}，列表缓存在 PrefsHelper.setDatas。
 */
public class PrefsEditor {
    private static final boolean DEBUG = EngineConfig.debugEnabled;
    private static final String TAG = "PrefsEditor";

    private static PrefsEditor instance;

    private final Context context;
    private final HashMap<String, RecurringTask> tasks = new HashMap<String, RecurringTask>();
    private final HashSet<String> cancelled = new HashSet<String>();

    private PrefsEditor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PrefsEditor getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsEditor(context);
        }
        return instance;
    }

    public synchronized void registerLocalDb(String id, RecurringTask task) {
        if (task != null) {
            tasks.put(id, task);
        }
    }

    private synchronized RecurringTask getTask(String id) {
        return tasks.get(id);
    }

    /**
     * 查询服务器，返回该数据包是否有可用的新版本。
     */
    public boolean checkUpdate(String id) throws IOException {
        RecurringTask task = getTask(id);
        if (task == null) {
            return false;
        }
        fetchDatas();
        task.setStoredTime(context, System.currentTimeMillis());
        return findUpdate(id, task) != null;
    }

    /**
     * 下载并安装数据包的新版本；listener 收到开始、进度、取消和结束。
     */
    public boolean updateDb(String id, IEngineUpdateListener listener) throws IOException {
        if (listener != null) {
            listener.onUpdateStart();
        }
        boolean success = false;
        try {
            RecurringTask task = getTask(id);
            if (task != null) {
                fetchDatas();
                task.setStoredTime(context, System.currentTimeMillis());
                JSONObject data = findUpdate(id, task);
                success = data != null && download(id, task, data,
                        listener == null ? null : new UpdateListenerAdapter(listener));
            }
        } finally {
            if (listener != null) {
                listener.onUpdateFinish(success);
            }
        }
        return success;
    }

    public void cancelDownload(String id) {
        synchronized (cancelled) {
            cancelled.add(id);
        }
    }

    /**
     * 自动更新：checkInterval 为 true 时，距上次检查未满更新间隔则不检查；download 为 false 时只检查。
     */
    public void autoUpdate(String id, boolean download, boolean checkInterval) {
        RecurringTask task = getTask(id);
        if (task == null || !task.isEnabled(context)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (checkInterval && now - task.getStoredTime(context) < task.getStoredInterval(context)) {
            return;
        }
        try {
            if (checkUpdate(id) && download) {
                updateDb(id, null);
            }
        } catch (IOException e) {
            if (DEBUG) {
                YhdsLog.warnWithException(TAG, "auto update failed: " + id, e);
            }
        }
    }

    /**
     * 定时事件到达后在后台触发该数据包的自动更新。
     */
    public void putBoolean(final String id, final boolean checkInterval) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                autoUpdate(id, true, checkInterval);
            }
        }, 4);
    }

    private void fetchDatas() throws IOException {
        if (TextUtils.isEmpty(ServerUrls.toolsUrl)) {
            throw new IOException("no data server");
        }
        String response = HttpClient.request(context, ServerUrls.toolsUrl, null, null, null, null);
        try {
            new JSONObject(response).getJSONArray("datas");
        } catch (JSONException e) {
            throw new IOException("bad data list: " + e.getMessage());
        }
        PrefsHelper.setDatas(context, response);
        PrefsHelper.setDatasCheckTime(context, System.currentTimeMillis());
    }

    /** 缓存列表中该数据包比本地新、且格式与本地相同的一项；没有则为 null。 */
    private JSONObject findUpdate(String id, RecurringTask task) {
        try {
            JSONArray datas = new JSONObject(PrefsHelper.getDatas(context, "{}")).optJSONArray("datas");
            for (int i = 0; datas != null && i < datas.length(); i++) {
                JSONObject data = datas.getJSONObject(i);
                if (id.equals(data.optString("id"))
                        && data.optInt("format", task.getLimit(context)) == task.getLimit(context)
                        && data.optInt("version") > task.getCount(context)
                        && !TextUtils.isEmpty(data.optString("url"))) {
                    return data;
                }
            }
        } catch (JSONException e) {
            if (DEBUG) {
                YhdsLog.warnWithException(TAG, "bad cached data list", e);
            }
        }
        return null;
    }

    private boolean download(String id, RecurringTask task, JSONObject data, EngineCallback callback)
            throws IOException {
        synchronized (cancelled) {
            cancelled.remove(id);
        }
        File dir = new File(context.getFilesDir(), "data_tmp");
        dir.mkdirs();
        File file = new File(dir, id);
        HttpURLConnection conn = NetworkUtils.openConnection(context, data.optString("url"));
        task.onStateChanged(context, true);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http status " + conn.getResponseCode());
            }
            long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                synchronized (cancelled) {
                    if (cancelled.remove(id)) {
                        if (callback != null) {
                            callback.onCanceled();
                        }
                        return false;
                    }
                }
                out.write(buffer, 0, n);
                done += n;
                if (callback != null && total > 0) {
                    callback.onProgress((int) (done * 100 / total));
                }
            }
            out.close();
            out = null;
            if (!task.isFileValid(context, file)) {
                return false;
            }
            task.setCount(context, data.optInt("version"));
            return true;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            conn.disconnect();
            file.delete();
            task.onStateChanged(context, false);
        }
    }
}
