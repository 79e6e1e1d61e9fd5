package com.daldato.optimizer.engine.processmgr;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * This class represents a running process and its detail information
 *
 */
public class ProcessItem {
    /**
     * Protect types for updateProcessProtectType, which accepts only TYPE_WHITE and TYPE_BLACK and
     * rejects TYPE_UNKNOWN. TYPE_BLACK is negative, so code that compares types must not assume
     * the values are non-negative.
     */
    public static final int TYPE_UNKNOWN = 0;

    public static final int TYPE_WHITE = 1;

    public static final int TYPE_BLACK = -1;

    /**
     * application name
     */
    public String appName;

    /**
     * package name of the process
     */
    public String pkgName;

    /**
     * icon of the process
     */
    public Drawable appIcon;

    /**
     *  memory used of the process
     */
    public int memory;

    /**
     * if we suggest it can be killed
     */
    public boolean isKillSuggested;

    /**
     * if we suggest it should be protected
     */
    public boolean isProtectSuggested;

    /**
     * if this is a system application
     */
    public boolean isSys;

    /**
     * if this is this app itself
     */
    public boolean isSelf;

    /**
     * if it is running in the foreground
     */
    public boolean isForeground;

    /**
     * all pids of this package, a package may be associated with more than one process
     */
    public ArrayList<Integer> pids = new ArrayList<Integer>();

    /**
     * List of services this process hosting
     */
    public ArrayList<ComponentName> services = new ArrayList<ComponentName>();
}
