package com.main.apps.util;

public class Crc32Util {

    /** CRC32 of the apk's META-INF/*.SF, as an unsigned decimal string */
    public static String getApkFileSFCrc32(String apkPath) {
        return String.valueOf(com.evreria.cathaymarket.util.Crc32Util.getApkFileSFCrc32(apkPath) & 0xFFFFFFFFL);
    }
}
