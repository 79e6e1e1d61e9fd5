// Stand-in for the umeng ad SDK's XpStrings (outside code): its string (and call icon) resources, by name.
package com.umeng.newxp.res;

import android.content.Context;

import com.umeng.common.ufp.ResourceFinder;

public class XpStrings {
    private static int string(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int open(Context context) {
        return string(context, "umeng_xp_action_open");
    }

    public static int browse(Context context) {
        return string(context, "umeng_xp_action_browse");
    }

    public static int download(Context context) {
        return string(context, "umeng_xp_action_download");
    }

    public static int call(Context context) {
        return string(context, "umeng_xp_action_call");
    }

    public static int callIcon(Context context) {
        return ResourceFinder.getInstance(context).drawable("umeng_xp_call_icon");
    }
}
