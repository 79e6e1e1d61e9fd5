/*
 * Declares one abstract creation method, taking a Context, for each anti-spam component interface.
 * A concrete subclass decides which implementation callers receive, while callers see only the
 * interfaces. It holds no state and needs no order of calls.
 */
package garvorio;

import android.content.Context;

import com.daldato.optimizer.engine.antispam.IAntiSpamAchieveInfoManager;
import com.daldato.optimizer.engine.antispam.IAntiSpamBlackListManager;
import com.daldato.optimizer.engine.antispam.IAntiSpamCallManager;
import com.daldato.optimizer.engine.antispam.IAntiSpamPhoneLabelManager;
import com.daldato.optimizer.engine.antispam.IAntiSpamSmsManager;
import com.daldato.optimizer.engine.antispam.ILocationCodec;
import com.daldato.optimizer.engine.antispam.IRadiationMonitorSampler;

public abstract class AntiSpamManagerFactory {

    public abstract IAntiSpamCallManager createCallManager(Context context);

    /**
     * Subclasses must override these names exactly as spelled, including createSmsManger,
     * createBlackListManger and createLocationCodecManger.
     */
    public abstract IAntiSpamSmsManager createSmsManger(Context context);

    public abstract IAntiSpamAchieveInfoManager createAchieveInfoManager(
            Context context);

    public abstract IAntiSpamBlackListManager createBlackListManger(Context context);

    public abstract IAntiSpamPhoneLabelManager createPhoneLabelManager(Context context);

    public abstract ILocationCodec createLocationCodecManger(Context context);

    public abstract IRadiationMonitorSampler createRadiationMonitorManager(Context context);
}
