// Stand-in for the Huawei micro-kernel SDK's UpdateStore (outside code): keeps the local plug-in list as
// <infoDir>pluginList.json (package name -> ComponentInfo); Huawei's update server can't be had, so
// checkUpdate fails.
package com.huawei.deviceCloud.microKernel.manager.update;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.JsonUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStore {
    private static UpdateStore instance;
    private final String infoDir;

    private UpdateStore(Context context) {
        infoDir = context.getFilesDir().getAbsolutePath() + "/microkernel_info/";
    }

    public static synchronized UpdateStore getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateStore(context);
        }
        return instance;
    }

    public static Map<String, ComponentInfo> parsePluginList(InputStream in) {
        return parse(JsonUtil.inputStream2Json(in));
    }

    private static Map<String, ComponentInfo> parse(JSONObject json) {
        Map<String, ComponentInfo> list = new HashMap<String, ComponentInfo>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ComponentInfo info = ComponentInfo.fromJsonObject(json.optJSONObject(key));
            if (info != null) {
                list.put(key, info);
            }
        }
        return list;
    }

    public String getInfoDir() {
        return infoDir;
    }

    public Map<String, ComponentInfo> loadPluginList() {
        File file = new File(infoDir + "pluginList.json");
        return file.exists() ? parse(JsonUtil.getJsonFromFile(file)) : new HashMap<String, ComponentInfo>();
    }

    public void savePluginList(Map<String, ComponentInfo> list) {
        try (Writer out = new FileWriter(infoDir + "pluginList.json")) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, ComponentInfo> e : list.entrySet()) {
                json.put(e.getKey(), e.getValue().toJsonObject());
            }
            out.write(json.toString());
        } catch (IOException | JSONException e) {
            android.util.Log.e("MicroKernel", "Fail to save plugin list", e);
        }
    }

    public int checkUpdate(Map<String, ComponentInfo> list) {
        return -1;
    }

    public ComponentInfo getPluginInfo(String packageName) {
        return loadPluginList().get(packageName);
    }

    public void savePluginInfo(ComponentInfo info) {
        Map<String, ComponentInfo> list = loadPluginList();
        list.put(info.getPackageName(), info);
        savePluginList(list);
    }
}
