/*
 * Holds cell-tower and SIM identity values as public fields. The integer fields start at the
 * sentinels -2, -1000 and -1, and the strings start at null until a caller fills them.
 */
package garvorio;

public class CellInfo {
    public String mcc = null;
    public String mnc = null;
    public int cellId = -2;
    public int lac = -2;
    public int rssi = -1000;

    public String cellName;

    public int netType = -1;

    public String simMcc = null;
    public String simMnc = null;
    public String iccid = null;

    public String toString() {
        return "[mcc = " + this.mcc + ", mnc = " + this.mnc + ", cellId = " + this.cellId + ", lac = " + this.lac
                + ", rssi = " + this.rssi + ", netType = " + this.netType + ", simMcc = " + this.simMcc + ", simMnc = "
                + this.simMnc + ", iccid = " + this.iccid + "]";
    }
}
