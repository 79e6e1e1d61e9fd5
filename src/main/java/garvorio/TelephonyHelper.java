package garvorio;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyHelper {

    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
