// Stand-in for the umeng ad SDK's ExchangeViewManager (outside code): no ad wall; an ImageView entrance shows
// the Drawable handed in, so the grid keeps its entry icon.
package com.umeng.newxp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.umeng.newxp.controller.ExchangeDataService;

public class ExchangeViewManager {
    public ExchangeViewManager(Context context, ExchangeDataService service) {
    }

    public void addView(int layoutType, View entrance, Object... params) {
        if (entrance instanceof ImageView && params.length > 0 && params[0] instanceof Drawable) {
            ((ImageView) entrance).setImageDrawable((Drawable) params[0]);
        }
    }
}
