// Stand-in for the Huawei push SDK's PlusReportHelper (outside code): the Plus report server can't be had,
// so the report is only logged and no answer comes back.
package com.huawei.deviceCloud.microKernel.push;

import android.content.Context;
import android.util.Log;

public class PlusReportHelper {
    public static void openPlusTask(Context context, String content, long cycle, int plusType) {
        Log.i("PushMicrokernel", "Plus report not sent (no Plus server): type " + plusType + " " + content);
    }
}
