package garvorio;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.daldato.optimizer.engine.antispam.AntiSpamSettings;

/**
 * 电话类型、SIM 卡运营商，以及响一声来电能否记为拦截的标记。
 */
public class FirewallStateUpdater {

    public static int getPhoneType(Context context) {
        TelephonyManager tm = TelephonyHelper.getTelephonyManager(context);
        return tm == null ? TelephonyManager.PHONE_TYPE_NONE : tm.getPhoneType();
    }

    /**
     * SIM 卡运营商：1 中国移动，2 中国联通，3 中国电信，0 其它或无卡。
     */
    public static int getIsp(Context context) {
        TelephonyManager tm = TelephonyHelper.getTelephonyManager(context);
        String op = tm == null ? null : tm.getSimOperator();
        if (op == null) {
            return 0;
        }
        if (op.equals("46000") || op.equals("46002") || op.equals("46004") || op.equals("46007")
                || op.equals("46008")) {
            return 1;
        }
        if (op.equals("46001") || op.equals("46006") || op.equals("46009")) {
            return 2;
        }
        if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
            return 3;
        }
        return 0;
    }

    /**
     * 呼叫转移代码的类型：2 为使用 *90 代码的运营商（中国电信），1 为其它运营商，0 为无卡。
     */
    public static int getOperatorType(Context context) {
        int isp = getIsp(context);
        if (isp == 3) {
            return 2;
        }
        return isp == 0 ? 0 : 1;
    }

    /**
     * 设置能否拦截标记：骚扰拦截开启时，响一声来电记为拦截。
     */
    public static void update(Context context) {
        boolean enabled = ModuleRegistry.isModuleEnabled(ModuleRegistry.ModuleId.MODULE_ID_ANTI_SPAM)
                && AntiSpamSettings.getInstance(context).isAntiSpamEnabled();
        AntispamSettings.getInstance(context).setFirewallBlockRingOnceNumber(enabled);
    }
}
