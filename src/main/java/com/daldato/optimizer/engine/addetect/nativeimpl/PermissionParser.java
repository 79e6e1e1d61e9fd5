/*
 * Returns the permissions an app requests. It tries the installed package first through
 * PackageManager, and only when that yields nothing does it read the uses-permission tags from the
 * APK's binary manifest through AssetManagerReflector. initParser must be called with a context
 * before parse, or the installed-package lookup is skipped and only the APK path is tried. Results
 * are arrays of permission names, or null when neither source gives any.
 */
package com.daldato.optimizer.engine.addetect.nativeimpl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import garvorio.AdUtils;
import garvorio.AssetManagerReflector;

/**
 * Reads the permissions requested by an installed package or by an APK file.
 *
 */
public class PermissionParser {
    private static final boolean DEBUG = AdUtils.debug;

    /**
     * Static, so one context serves every caller until initParser replaces it.
     */
    private static Context sContext = null;

    public static void initParser(Context context) {
        sContext = context;
    }

    private static String[] getRequestedPermissions(String pkgName) {
        String[] permList = null;
        if (sContext != null && pkgName != null) {
            try {
               PackageInfo pkgInfo = sContext.getPackageManager().getPackageInfo(pkgName,
                       PackageManager.GET_PERMISSIONS);
               // requestedPermissions is null for a package that requests none, so such a package
               // also goes on to the APK.
               permList = pkgInfo.requestedPermissions;
            } catch (PackageManager.NameNotFoundException nnfe) {
                permList = null;
            }
        }

        return permList;
    }

    /**
      * @param archiveSourcePath The path to the APK.
     */
    public static String[] parse(String pkgName, String archiveSourcePath) {
        String[] permList = null;
        permList = getRequestedPermissions(pkgName);
        if (permList != null) {
            return permList;
        }

        if (archiveSourcePath == null) {
            return permList;
        }

        if (DEBUG) {
            Log.i("PermissionParser", "parse mArchiveSourcePath: " + archiveSourcePath);
        }
        XmlResourceParser parser = null;
        boolean error = false;
        AssetManagerReflector am = null;
        try {
            am = new AssetManagerReflector();

             // A cookie of 0 means the APK could not be added to the asset manager, so no manifest
             // is opened.
             int cookie = am.addAssetPath2(archiveSourcePath);
            if (cookie != 0) {
                parser = am.openXmlResourceParser2(cookie, "AndroidManifest.xml");
                error = false;
            } else {
                error = true;
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.i("PermissionParser", "Unable to read AndroidManifest.xml of "
                        + archiveSourcePath, e);
            }
            error = true;
        }

        if (error) {
            if (am != null) {
                am.close2();
            }
            return null;
        }

        // Parse errors are logged only in debug builds; the parser and asset manager are still
        // closed, and the result stays null.
        try {
            permList = parseManifestPermissions(parser);
        } catch (Exception e) {
            if (DEBUG) {
                Log.i("PermissionParser", "Unable to parse of "
                        + archiveSourcePath, e);
            }
        }
        parser.close();
        am.close2();

        return permList;
    }

    /**
     * Collects the names of the {@code uses-permission} tags of the manifest.
     *
     * @param parser the parser of AndroidManifest.xml
     * @return Array of permissions, or null if there are none
     *
     */
    private static String[] parseManifestPermissions(XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        ArrayList<String> permList = new ArrayList<String>();
        // The loop stops at the end of the document or at an end tag no deeper than the starting
        // depth, so only elements below the current one are read.
        final int depth = parser.getDepth();
        int type = 0;
        while ((type = parser.next()) != XmlResourceParser.END_DOCUMENT
                && (type != XmlResourceParser.END_TAG || parser.getDepth() > depth)) {
            if (type == XmlResourceParser.END_TAG || type == XmlResourceParser.TEXT) {
                continue;
            }

            String tagName = parser.getName();
            if (tagName != null && tagName.equals("uses-permission")) {
                // Takes the first attribute as the permission name and skips names already
                // collected, so two identical tags yield one entry.
                String name = parser.getAttributeValue(0);
                if (name != null && !permList.contains(name)) {
                    permList.add(name.intern());
                }
            }
        }

        // An empty list becomes null, which matches the result the PackageManager path gives when
        // no permissions are requested.
        if (permList.size() > 0) {
            String[] permArray = new String[permList.size()];
            permList.toArray(permArray);
            return permArray;
        } else {
            return null;
        }
    }
}
