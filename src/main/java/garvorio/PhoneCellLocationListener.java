/*
 * Stores radio readings in AntispamSettings for anti-spam use. It keeps the latest signal
 * strength, read as GSM or CDMA depending on the reported phone type. On each cell change it
 * appends a pipe-separated record of cell identifiers and the current time to a JSON array, which
 * holds at most three entries when it starts from three or fewer. The listener keeps no state of
 * its own; AntispamSettings is its only storage.
 */
package garvorio;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCellLocationListener extends PhoneStateListener {
    private Context context;

    private final String tag = "PhoneCellLocationListener";
    private static final boolean DEBUG = EngineConfig.debugEnabled;

    public PhoneCellLocationListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        if (signalStrength != null) {
            // Phone types 0 and 1 store the GSM strength, type 2 stores CDMA dBm, and any other
            // type stores nothing.
            switch (FirewallStateUpdater.getPhoneType(context)) {
                case 0:
                case 1:
                    AntispamSettings.getInstance(context).setBtsSignalStrength(signalStrength.getGsmSignalStrength());
                    if (DEBUG) {
                        YhdsLog.debug(tag, "signalStrength: " + signalStrength.getGsmSignalStrength());
                    }
                    break;
                case 2:
                    AntispamSettings.getInstance(context).setBtsSignalStrength(signalStrength.getCdmaDbm());
                    if (DEBUG) {
                        YhdsLog.debug(tag, " cdmaDbm:" + signalStrength.getCdmaDbm());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        saveCellInfo(AntiSpamUtil.buildCellInfo(context, location));
    }

    /**
     * Record format is mcc|mnc|lac|cellId|rssi|millis, wrapped in an object under the key swdBase.
     */
    private void saveCellInfo(CellInfo cellInfo) {
        JSONObject swdBase = new JSONObject();
        StringBuilder sb = new StringBuilder();
        sb.append(cellInfo.mcc).append("|");
        sb.append(cellInfo.mnc).append("|");
        sb.append(cellInfo.lac).append("|");
        sb.append(cellInfo.cellId).append("|");
        sb.append(cellInfo.rssi).append("|");
        sb.append(System.currentTimeMillis());
        try {
            swdBase.put("swdBase", sb.toString());
        } catch (JSONException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }

        // If the stored string is not a valid JSON array, the history is dropped and the array
        // restarts with the new record only.
        JSONArray jsonArrays = null;
        try {
            String json = AntispamSettings.getInstance(context).getBtsSwitchData();
            jsonArrays = new JSONArray(json);
        } catch (JSONException e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        }

        JSONArray arrays = new JSONArray();
        if (jsonArrays != null) {
            int len = jsonArrays.length();

            /** 最多保留最近3条基站切换记录 */
            if (len >= 3) {
                for (int i = 1; i < len; i++) {
                    arrays.put((JSONObject) jsonArrays.opt(i));
                }
            } else {
                for (int i = 0; i < len; i++) {
                    arrays.put((JSONObject) jsonArrays.opt(i));
                }
            }

        }

        arrays.put(swdBase);
        AntispamSettings.getInstance(context).setBtsSwitchData(arrays.toString());
    }

}
