/*
 * Tracks which SDK modules the license enables. LicenseLoader fills the static modules map, and
 * isModuleEnabled consults that map only when moduleEnabled is true. parseModuleId maps data
 * filter names to the module that owns them. A context-holding singleton exists alongside, and its
 * isAllowed permits every module.
 */
package garvorio;

import android.content.Context;

import java.util.HashMap;

public class ModuleRegistry {
    
    /**
     * While this is false, isModuleEnabled answers true for every id, whatever the map holds.
     */
    public static boolean moduleEnabled = false;
    public static HashMap<ModuleId, ModuleConfig> modules = new HashMap<ModuleId, ModuleConfig>();
    
    public enum ModuleId {
        MODULE_ID_INVALID,
        MODULE_ID_TRASH,
        MODULE_ID_AD,
        MODULE_ID_ANTI_SPAM,
        MODULE_ID_PROCESS_MGR,
        MODULE_ID_BOOT_MGR
    };
    
    /**
     * Package-private fields filled by LicenseLoader.parseModuleConfig; id falls back to
     * MODULE_ID_INVALID for unknown names.
     */
    public static class ModuleConfig {
        String moduleName;
        boolean enabled;
        ModuleId id;
    }
    
    private static volatile ModuleRegistry instance = null;
    private Context appContext;
    
    private ModuleRegistry(Context context) {
        appContext = context.getApplicationContext();
    }
    
    public static ModuleRegistry getInstance(Context context) {
        if (instance == null) {
            synchronized (ModuleRegistry.class) {
                if (instance == null) {
                    instance = new ModuleRegistry(context);
                }
            }
        }
        return instance;
    }
    
    public static boolean isModuleEnabled(ModuleId id) {
        // without the license check every module is enabled
        if (!moduleEnabled) {
            return true;
        }
        // With the check on, an id with no license entry is disabled: a license listing only
        // trashmgr as enabled makes MODULE_ID_TRASH true and MODULE_ID_BOOT_MGR false.
        ModuleConfig module = modules.get(id);
        return module == null ? false : module.enabled;
    }
    
    public boolean isAllowed(ModuleId id) {
        return true;
    }
    
    /**
     * Several filters share one module: the keyword, label, location and public-phone filters all
     * map to MODULE_ID_ANTI_SPAM. Any unlisted filter, null included, returns MODULE_ID_INVALID.
     */
    public static ModuleId parseModuleId(String filter) {
        // ad
        if ("".equals(filter)) {
            return ModuleId.MODULE_ID_AD;
        }
        
        // antispam
        if ("antispam_keywords".equals(filter) || "antispam_phonelabel".equals(filter)) {
            return ModuleId.MODULE_ID_ANTI_SPAM;
        }
        
        // sensitive
        if ("classified_public_phone".equals(filter) || "antispam_phonelocation".equals(filter)) {
            return ModuleId.MODULE_ID_ANTI_SPAM;
        }
        
        // trash
        if ("apptrash".equals(filter) || "largedirs".equals(filter)) {
            return ModuleId.MODULE_ID_TRASH;
        }
        
        // processmgr
        if ("process_whitelist".equals(filter) || "system_whitelist".equals(filter)) {
            return ModuleId.MODULE_ID_PROCESS_MGR;
        }
        
        // bootmgr
        if ("boot_whitelist".equals(filter)) {
            return ModuleId.MODULE_ID_BOOT_MGR;
        }
        
        return ModuleId.MODULE_ID_INVALID;
    }
}
