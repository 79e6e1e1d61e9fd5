package com.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class ShellUtils {

    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };

    public static boolean hasRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** runs the command with root (su -c) when rooted, else sh -c; returns its output */
    public static String runCmd(String cmd) {
        try {
            Process process = new ProcessBuilder(hasRooted() ? "su" : "sh", "-c", cmd).redirectErrorStream(true).start();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            process.waitFor();
            return out.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
