// Stand-in for the umeng SDK's SizeFormatter (outside code).
package com.umeng.common.ufp.util;

import android.content.Context;
import android.text.format.Formatter;

public class SizeFormatter {
    public static String format(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
