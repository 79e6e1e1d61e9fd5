package com.daldato.optimizer.engine.trash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

import garvorio.ApkInfoReader;

/**
 * An Apk file item, only describe the Apk file itself, 
 * and does not contain file items inside it. 
 * 
 *
 */
public class ApkFileItem extends TrashItem {

    /**
     * There was an error occurred when tried to obtain the app info.
     */
    public static final int FLAG_BROKEN = 1;

    /**
     * The installed app is a newer version.
     */
    public static final int FLAG_OLD = 1 << 1;

    /**
     * The installed app is this version.
     */
    public static final int FLAG_INSTALLED = 1 << 2;

    /**
     * The installed app is an older version.
     */
    public static final int FLAG_NEW = 1 << 3;

    /**
     * There are more than one file with same package name and version.
     */
    public static final int FLAG_DUPLICATE = 1 << 4;

    /**
     * This is the first occurrence of the duplicate apk.
     */
    public static final int FLAG_DUPLICATE_FIRST = 1 << 5;

    /**
     * These describe the apk file itself. refreshInstallStatus compares versionCode with the
     * installed package's versionCode.
     */
    public String versionName;
    public int versionCode;
    /**
     * A bit set of the FLAG_ constants, several of which may be set at once, e.g. FLAG_DUPLICATE |
     * FLAG_INSTALLED is 16 | 4 = 20.
     */
    public int flag;
    /**
     * The soft reference lets the system drop the icon under memory pressure, after which
     * getAppIcon reloads it from the file.
     */
    private SoftReference<Drawable> iconRef;

    public ApkFileItem() {
        trashType = TrashType.APK_FILE;
    }

    /**
     * Obtain the icon of the apk file. If there was an error occurred when
     * tried to get the icon, a null value will be returned.
     *
     * This method is time consuming.
     *
     */
    public Drawable getAppIcon(Context context) {
        Drawable drawable = null;
        if (iconRef != null) {
            drawable = iconRef.get();
        }

        // A failed load is not cached, so each call after a failure reads the apk file again.
        if (drawable == null) {
            drawable = ApkInfoReader.getApkIcon(context, filePath);
            if (drawable != null) {
                iconRef = new SoftReference<Drawable>(drawable);
            }
        }

        return drawable;
    }

    /**
     * Set the app icon. Since obtaining an apk file's icon is time consuming,
     * this method can be used to cache the app icon from maintain cache.
     */
    public void setAppIcon(Drawable icon) {
        // A null icon is ignored and leaves any cached icon in place.
        if (icon != null) {
            iconRef = new SoftReference<Drawable>(icon);
        }
    }

    /**
     * Check if the apk item has certain flag.
     *
     */
    public boolean hasFlag(int flag) {
        // True only when every bit of the argument is set, e.g. flag 20 has FLAG_DUPLICATE (16)
        // but not FLAG_DUPLICATE | FLAG_DUPLICATE_FIRST (48).
        return (this.flag & flag) == flag;
    }

    /**
     * True when any bit of the argument is set, e.g. flag 4 against FLAG_INSTALLED | FLAG_NEW |
     * FLAG_OLD (14) gives 4 & 14 = 4.
     */
    public boolean hasOneOfFlags(int flags) {
        return (this.flag & flags) > 0;
    }

    /**
     * Check if the app is installed.
     */
    public boolean isAppInstalled() {
        return hasOneOfFlags(FLAG_INSTALLED | FLAG_NEW | FLAG_OLD);
    }

    /**
     * Check if the app is installed. If it is, set corresponding flags.
     *
     */
    public void refreshInstallStatus(Context context) {
        // remove flags about install status.
        flag &= ~(FLAG_OLD | FLAG_INSTALLED | FLAG_NEW);

        // A missing package throws NameNotFoundException and leaves all three install flags clear,
        // so isAppInstalled returns false.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (pi != null) {
                // Exactly one flag is set. For example, a file versionCode of 5 against an
                // installed 7 sets FLAG_OLD; 7 sets FLAG_INSTALLED; 9 sets FLAG_NEW.
                if (versionCode < pi.versionCode) {
                    flag |= FLAG_OLD;
                } else if (versionCode == pi.versionCode) {
                    flag |= FLAG_INSTALLED;
                } else {
                    flag |= FLAG_NEW;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

}
