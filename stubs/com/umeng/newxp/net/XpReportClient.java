// Stand-in for the umeng ad SDK's XpReportClient (outside code): reports go to no server.
package com.umeng.newxp.net;

import android.content.Context;

public class XpReportClient {
    public XpReportClient(Context context) {
    }

    public void sendAsync(ReportRequest request, Object listener) {
    }
}
