// Stand-in for the umeng ad SDK's ReportUtils (outside code): the parameters of an ad report (never sent).
package com.umeng.newxp.common;

import android.content.Context;

import com.umeng.newxp.controller.ExchangeDataService;

import java.util.HashMap;
import java.util.Map;

public class ReportUtils {
    public static Map<String, Object> collectParams(Context context, ExchangeDataService service) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("slot_id", service.slot_id);
        params.put("package", context.getPackageName());
        return params;
    }
}
