// Stand-in for the umeng ad SDK's XpDrawables (outside code).
package com.umeng.newxp.res;

import android.content.Context;

import com.umeng.common.ufp.ResourceFinder;

public class XpDrawables {
    public static int defaultIcon(Context context) {
        return ResourceFinder.getInstance(context).drawable("umeng_xp_default_icon");
    }
}
