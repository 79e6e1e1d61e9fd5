/*
 * Loads the SDK license from the "ye_license" asset: it reads the bytes, DES-decrypts them and
 * parses the JSON. Module entries become ModuleConfig records keyed by ModuleId in
 * ModuleRegistry.modules. The license code and the app signature hash go into static fields. Any
 * failure is rethrown as EngineRuntimeException, and modules parsed before the failure stay
 * registered.
 */
package garvorio;

import android.content.Context;

import com.daldato.optimizer.engine.EngineRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import garvorio.ModuleRegistry.ModuleConfig;
import garvorio.ModuleRegistry.ModuleId;

public class LicenseLoader {
    public static String sdkLc;
    public static String appSignMd5;
    /**
     * Maps module names from the license to ModuleId; names not in the map become
     * MODULE_ID_INVALID.
     */
    private static HashMap<String, ModuleId> moduleIdMap = new HashMap<String, ModuleId>();
    public static final boolean debugLogging = EngineConfig.debugEnabled;
    
    static {
        /* incorporate module name and its id */
        moduleIdMap.put("", ModuleId.MODULE_ID_AD);
        moduleIdMap.put("trashmgr", ModuleId.MODULE_ID_TRASH);
        moduleIdMap.put("processmgr", ModuleId.MODULE_ID_PROCESS_MGR);
        moduleIdMap.put("bootmgr", ModuleId.MODULE_ID_BOOT_MGR);
        moduleIdMap.put("antispam", ModuleId.MODULE_ID_ANTI_SPAM);
        // Default license code, used until loadLicense succeeds.
        sdkLc = "sdk_lc_test";
    }
    
    /**
     * Returns null, after printing the stack trace, when key construction throws.
     */
    private static Key createDesKey() {
        Key key = null;
        try {
            DESKeySpec des = new DESKeySpec("".getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(des);
            key = secretKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }
    
    public static void loadLicense(Context context) {
        try {
            byte[] cipher = readLicenseBytes(context);
            byte[] plain = decryptBytes(cipher);
            String jsonStr = new String(plain);
            
            if (debugLogging) {
                YhdsLog.debug("LibLicenseHelper", "sdk license: " + jsonStr);
            }
            
            final String moduleStr = "module";
            final String sdkLcStr = "sdk_lc";
            final String appSignMd5Str = "app_sign_md5";

            JSONObject json = new JSONObject(jsonStr);
            /* parse module permission of sdk */
            JSONArray ja = json.optJSONArray(moduleStr);
            if (ja != null) {
                for (int i = 0; i < ja.length(); ++i) {
                    JSONObject jo = ja.optJSONObject(i);
                    ModuleRegistry.ModuleConfig module = parseModuleConfig(jo);
                    // Keyed by id, so a later entry with the same id replaces an earlier one, and
                    // every unrecognized name lands on the single MODULE_ID_INVALID slot.
                    ModuleRegistry.modules.put(module.id, module);
                }
            }
            /* parse license code */
            sdkLc = json.getString(sdkLcStr);
            /* parse app's sign md5 hash */
            appSignMd5 = json.optString(appSignMd5Str);
        } catch (Exception e) {
            throw new EngineRuntimeException("load license failed for: " + e);
        }
    }
    
    private static ModuleConfig parseModuleConfig(JSONObject jo) throws JSONException {
        final String moduleName = "module_name";
        final String moduleEnabled = "";
        
        ModuleConfig module = new ModuleConfig();
        // Both fields are required: a missing name or flag throws JSONException, which loadLicense
        // turns into EngineRuntimeException.
        module.moduleName = jo.getString(moduleName);
        module.enabled = jo.getBoolean(moduleEnabled);
        ModuleId id = moduleIdMap.get(module.moduleName);
        module.id = (id == null ? ModuleId.MODULE_ID_INVALID : id);
        
        return module;
    }
    
    /**
     * Reads the whole asset in 4 KB chunks until read returns -1.
     */
    private static byte[] readLicenseBytes(Context context) throws IOException {
        InputStream input = context.getAssets().open("ye_license");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            baos.write(buffer, 0, n);
        }
        input.close();
        baos.close();
        return (baos.toByteArray());
    }
    
    /**
     * Decrypts with "DES" and the provider's default mode and padding for that name.
     */
    private static byte[] decryptBytes(byte[] cipher) throws Exception {
        Key key = createDesKey();
        Cipher cipherInit = Cipher.getInstance("DES");
        cipherInit.init(Cipher.DECRYPT_MODE, key);
        byte[] decblock = cipherInit.doFinal(cipher);
        return decblock;
    }
}
