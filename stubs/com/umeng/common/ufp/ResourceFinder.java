// Stand-in for the umeng SDK's ResourceFinder (outside code): looks the SDK's resources up by name in the app
// (0 when the app does not carry them).
package com.umeng.common.ufp;

import android.content.Context;

public class ResourceFinder {
    private final Context context;

    private ResourceFinder(Context context) {
        this.context = context;
    }

    public static ResourceFinder getInstance(Context context) {
        return new ResourceFinder(context);
    }

    public int layout(String name) {
        return find(name, "layout");
    }

    public int drawable(String name) {
        return find(name, "drawable");
    }

    public int id(String name) {
        return find(name, "id");
    }

    private int find(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
