// Stand-in for the Huawei push SDK's PushManager (outside code): the token request hands on to the tree's
// PushReceiver.getToken, which sends the same REGISTER broadcast and sets the preferences PushEventReceiver reads.
package com.huawei.android.pushagent.api;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.push.PushReceiver;

public class PushManager {
    public static void requestToken(Context context) {
        PushReceiver.getToken(context);
    }
}
