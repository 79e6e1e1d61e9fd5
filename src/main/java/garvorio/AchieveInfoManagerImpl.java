/*
 * Fetches, caches and stores one AchieveInfo record. pullAchieveInfo asks the server through
 * HttpClient only when the network is up, and parses the reply only when responseHeader.status is
 * 200. Otherwise, or on any exception, it returns null. getAchieveInfo loads the record once from
 * the private file achieve_info into a static cache. setAchieveInfo writes that file and then
 * replaces the cache, so later reads skip the disk. The instance and the cache are static, so
 * every caller shares them.
 */
package garvorio;

import android.content.Context;
import android.util.Log;

import com.daldato.optimizer.engine.antispam.IAntiSpamAchieveInfoManager;
import com.daldato.optimizer.engine.antispam.model.AchieveInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

public class AchieveInfoManagerImpl implements IAntiSpamAchieveInfoManager {

  /**
   * Created on the first getInstance call; contexts passed on later calls are ignored.
   */
  private static AchieveInfoManagerImpl instance;

  private Context context;

  /**
   * Null means not loaded yet. It is set only by getAchieveInfo and setAchieveInfo.
   */
  private static AchieveInfo cachedInfo;

  private static boolean debug = EngineConfig.debugEnabled;

  private AchieveInfoManagerImpl(Context context) {
    this.context = context;
  }

  /**
   * Synchronized so that concurrent first calls create a single instance. It keeps the application
   * context rather than the caller's.
   */
  public static synchronized AchieveInfoManagerImpl getInstance(Context context) {
    if (instance == null) {
      instance = new AchieveInfoManagerImpl(context.getApplicationContext());
    }
    return instance;
  }

  @Override
  public AchieveInfo pullAchieveInfo() {
    if (debug) {
      Log.i("AntiSpamAchiveInfoManagerImpl", "pullAchieveInfo");
    }

    AchieveInfo info = null;
    // Without a network the method returns null and makes no request.
    if (NetworkUtils.isNetworkAvailable(context)) {
      try {
        String response = HttpClient.request(
            context,
            AntispamConstants.primaryHelperName, null,
            null, null, null);
        if (debug) {
          YhdsLog.debug("AntiSpamAchiveInfoManagerImpl", "response: " + response);
        }
        JSONObject res = new JSONObject(response);
        // If responseHeader or status is missing, this throws into the catch below, so the method
        // returns null.
        int status = res.getJSONObject("responseHeader").getInt("status");
        if (status == 200) {
          info = AntiSpamReporter.parseAchieveInfo(context, res);
        }
      } catch (Exception e) {
        if(debug){
          e.printStackTrace();
        }
      }
    }
    return info;
  }

  @Override
  public AchieveInfo getAchieveInfo() {
    if (cachedInfo == null) {
      // Loaded from disk only while the cache is null. setAchieveInfo(null) therefore makes the
      // next read go back to the file.
      cachedInfo = loadFromFile();
    }
    return cachedInfo;
  }

  public void setAchieveInfo(AchieveInfo info) {
    // Save errors are swallowed and the cache still takes the new value, so memory and the file
    // can differ until a later save succeeds.
    saveToFile(info);
    cachedInfo = info;
  }
  
  private AchieveInfo loadFromFile() {
    File file = new File(context.getFilesDir(), "achieve_info");
    
    AchieveInfo info = null;
    ObjectInputStream ois = null;
    if (file.exists()) {
      try {
        ois = new ObjectInputStream(new FileInputStream(file));
        info = (AchieveInfo) ois.readObject();
      } catch (Exception e) {
        if (debug) {
          Log.e("AntiSpamAchiveInfoManagerImpl", "achieveinfo revert failed");
          e.printStackTrace();
        }
      } finally {
        if (ois != null) {
          try { ois.close(); } catch (IOException ignore) {}
        }
      }
    }
    
    // A missing, unreadable or wrongly typed file yields an empty AchieveInfo, so this method
    // never hands back null.
    if (info == null) {
      info = new AchieveInfo();
    }
    return info;
  }

  private void saveToFile(AchieveInfo info) {
    File file = new File(context.getFilesDir(), "achieve_info");
    
    ObjectOutputStream oos = null;
    try {
      oos = new ObjectOutputStream(new FileOutputStream(file));
      oos.writeObject(info);
      oos.flush();
    } catch (Exception e) {
      if (debug) {
        Log.e("AntiSpamAchiveInfoManagerImpl", "achieveinfo persistence failed");
        e.printStackTrace();
      }
    } finally {
      if (oos != null) {
        try { oos.close(); } catch (IOException ignore) {}
      }
    }
  }
}
