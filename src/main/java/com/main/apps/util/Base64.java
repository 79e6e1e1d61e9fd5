package com.main.apps.util;

public class Base64 {

    /** flags 同 android.util.Base64 (0 = DEFAULT) */
    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }
}
