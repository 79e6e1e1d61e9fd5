// Stand-in for the umeng ad SDK's UMWallRes (outside code): the ad wall's resources, looked up by name.
package com.umeng.newxp.view.handler.umwall;

import android.content.Context;

import com.umeng.common.ufp.ResourceFinder;

public class UMWallRes {
    public static int layout_umeng_xp_hl_template_banner_app(Context context) {
        return ResourceFinder.getInstance(context).layout("umeng_xp_hl_template_banner_app");
    }

    public static int layout_umeng_xp_hl_template_item_gaigai(Context context) {
        return ResourceFinder.getInstance(context).layout("umeng_xp_hl_template_item_gaigai");
    }

    public static int umeng_xp_ew_item_imv(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_ew_item_imv");
    }

    public static int umeng_xp_ew_item_describle(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_ew_item_describle");
    }

    public static int umeng_xp_ew_item_price(Context context) {
        return ResourceFinder.getInstance(context).id("umeng_xp_ew_item_price");
    }
}
