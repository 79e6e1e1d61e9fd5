package com.daldato.optimizer.engine.addetect;

import com.daldato.optimizer.engine.EngineRuntimeException;

import garvorio.AdDetectorImpl;
import garvorio.ModuleRegistry;

/**
 * Entry of the detection engine.
 *
 * <p>
 * To get the detector, <code>AdDetectManager.getInstance().getAdDetect()</code>
 * and then use the detector via the interface {@link IAdDetect}
 *
 */
public class AdDetectManager {

    static final class InstanceHolder {
        public static final AdDetectManager INSTANCE = new AdDetectManager();
    }

    /**
     * The module licence is checked on every call, and EngineRuntimeException is thrown while the
     * ad module is disabled. The holder class builds the single instance on the first call that
     * passes the check.
     */
    public static AdDetectManager getInstance() {
        boolean enable = ModuleRegistry.isModuleEnabled(ModuleRegistry.ModuleId.MODULE_ID_AD);
        if (!enable) {
            throw new EngineRuntimeException("No license to call AdDetectManager");
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the detector.
     * @return IAdDetect
     */
    public IAdDetect getAdDetect() {
        // Every call returns a new detector; the manager keeps no reference to it.
        return new AdDetectorImpl();
    }
}
