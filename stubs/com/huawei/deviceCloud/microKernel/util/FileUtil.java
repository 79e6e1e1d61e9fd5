// Stand-in for the Huawei micro-kernel SDK's FileUtil (outside code).
package com.huawei.deviceCloud.microKernel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    public static void copyFile(InputStream in, String toFileName) throws IOException {
        try (OutputStream out = new FileOutputStream(toFileName)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    public static String changeExtensionName(String path, String newExt) {
        int dot = path.lastIndexOf('.');
        return (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + "." + newExt;
    }

    public static boolean checkFileExist(String path) {
        return new File(path).exists();
    }
}
