// Stand-in for the umeng ad SDK's PromoterClickHandler (outside code): no ads, so a click opens nothing.
package com.umeng.newxp.controller;

import android.content.Context;
import android.util.Log;

import com.umeng.newxp.controller.model.PromoterItem;

public class PromoterClickHandler {
    public static void handleClick(PromoterItem item, Context context, ExchangeDataService service,
            boolean fromButton, int position) {
        Log.i("ExchangeSDK", "ad click ignored (no ad SDK): " + position);
    }
}
