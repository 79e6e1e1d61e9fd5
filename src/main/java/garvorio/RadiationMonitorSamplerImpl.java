/*
 * Exposes AudioRouteMonitor through IRadiationMonitorSampler. Registering sets the callback and
 * starts the monitor, and unregistering stops it. The static helpers map a SignalStrength to a
 * level from 1 to 4, where a lower level means a stronger signal.
 */
package garvorio;

import android.content.Context;
import android.telephony.SignalStrength;

import com.daldato.optimizer.engine.antispam.IRadiationMonitorSampler;
import com.daldato.optimizer.engine.antispam.RadioMonitorChangedCallback;

/**
 * 包装类，实现功能见 {@link AudioRouteMonitor}
 */
public class RadiationMonitorSamplerImpl implements IRadiationMonitorSampler {
    private Context context;
    private AudioRouteMonitor radioMonitor;
    private static IRadiationMonitorSampler instance;

    private RadiationMonitorSamplerImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized static IRadiationMonitorSampler getInstance(Context context) {
        if (instance == null) {
            instance = new RadiationMonitorSamplerImpl(context);
        }

        return instance;
    }

    @Override
    public void registerRadioMonitorCallback(RadioMonitorChangedCallback callback) {
        // A null callback is rejected up front, because the monitor's polling calls through the
        // callback reference.
        if (callback == null) {
            throw new NullPointerException("RadioMonitorChangedCallback should not be null");
        }
        // Always the same monitor singleton. Registering again replaces the callback, and start
        // does nothing if the monitor is already running.
        radioMonitor = AudioRouteMonitor.getInstance(context);
        radioMonitor.setCallback(callback);
        radioMonitor.start();
    }

    @Override
    public void unRegisterRadioMonitorChangedCallback() {
        // Before the first registration radioMonitor is null, so there is nothing to stop.
        if (radioMonitor != null) {
            radioMonitor.stop();
        }
    }

    /**
     * Every int falls into one branch: values up to 2, or 99, give 4; values of 12 and above give
     * 1; 8 to 11 give 2; 3 to 7 give 3. For example, asu 10 gives 2.
     */
    public static int mapGsmLevel(int asu) {
        int level = 2;
        if (asu <= 2 || asu == 99) {
            /** 无信号 */
            level = 4;
        } else if (asu >= 12) {
            /** 信号强 */
            level = 1;
        } else if (asu >= 8) {
            /** 信号较强 */
            level = 2;
        } else if (asu >= 3) {
            /** 信号较弱 */
            level = 3;
        }
        return level;
    }

    /**
     * dBm and Ec/Io are each mapped to a level from 1 to 4, and the smaller, stronger of the two
     * is returned. For example, -80 dBm gives 2, Ec/Io -120 gives 3, and the result is 2.
     */
    private static int mapCdmaLevel(SignalStrength signalStrength) {
        int level = 1;

        /** 返回0~-120 */
        int dbm = signalStrength.getCdmaDbm();

        /** 返回0~-160 */
        int ratio = signalStrength.getCdmaEcio();

        int levelDbm;
        int levelEcio;

        if (dbm >= -75) {
            levelDbm = 1;
        } else if (dbm >= -85) {
            levelDbm = 2;
        } else if (dbm >= -95) {
            levelDbm = 3;
        } else {
            levelDbm = 4;
        }

        // Ec/Io are in dB*10
        if (ratio >= -90) {
            levelEcio = 1;
        } else if (ratio >= -110) {
            levelEcio = 2;
        } else if (ratio >= -130) {
            levelEcio = 3;
        } else {
            levelEcio = 4;
        }

        level = levelDbm < levelEcio ? levelDbm : levelEcio;
        return level;
    }

    public static int getLevel(SignalStrength signalStrength) {
        // A null strength reports the weakest level, 4.
        int level = 4;
        if (signalStrength == null) {
            return level;
        }

        if (signalStrength.isGsm()) {
            return mapGsmLevel(signalStrength.getGsmSignalStrength());
        } else {
            return mapCdmaLevel(signalStrength);
        }
    }
}
