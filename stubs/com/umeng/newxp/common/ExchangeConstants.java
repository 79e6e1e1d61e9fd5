// Stand-in for the umeng ad SDK's ExchangeConstants (outside code).
package com.umeng.newxp.common;

public class ExchangeConstants {
    public static String LOG_TAG = "ExchangeSDK";
    public static boolean show_size = true;
}
