// Stand-in for the umeng ad SDK's XpIds (outside code): view ids of an ad-wall entry, looked up by name.
package com.umeng.newxp.res;

import android.content.Context;

import com.umeng.common.ufp.ResourceFinder;

public class XpIds {
    public static int iconId(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_icon");
    }

    public static int priceId(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_price");
    }

    public static int titleId(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_title");
    }

    public static int adWordsId(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_ad_words");
    }

    public static int sizeId(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_size");
    }

    public static int actionButtonId(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_action_btn");
    }

    public static int newTipId(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_new_tip");
    }
}
