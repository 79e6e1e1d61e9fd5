/*
 * Broadcast receiver base whose onReceive is final and empty, so subclasses cannot replace it.
 * Subclasses supply onStatusChanged, which takes one of the PushStatus connection states and a
 * bundle.
 */
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class ChannelStatusReceiver extends BroadcastReceiver {

    public final void onReceive(Context context, Intent intent) {
    }

    public abstract void onStatusChanged(Context context, PushStatus pushstatus, Bundle bundle);

    public static enum PushStatus {
        VOTING, VOTED, CREATING, CREATED, ROUTING, ROUTED, CONNECTING, CONNECTED, AUTHENTICATING, AUTHENTICATED,
        ATTACHING, ATTACHED, BROKEN, STOPPED, HEARTBEATING, MESSAGE_HANDLING;

        private PushStatus() {
        }
    }
}
