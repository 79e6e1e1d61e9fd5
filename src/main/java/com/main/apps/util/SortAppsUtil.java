/*
 * Picks the launchable apps whose labels match a configured name list for a group, stores them in
 * the database under that group, and marks the group as sorted in the settings. execSort asks the
 * package manager for every launcher activity, chooses a string array resource by group id,
 * filters the activities through containsKey, hands the result to DbContent.AppInfo.addAppList,
 * and then sets and saves one SettingInfo flag.
 */
package com.main.apps.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.database.DbContent;
import com.main.apps.entity.AppInfo;
import com.main.apps.entity.SettingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 已安装程序分组排序
 */
public class SortAppsUtil {
    /**
     * Takes a group id and fills that group from the installed apps; it reads package and resource
     * data and writes to the database and settings.
     */
    public void execSort(int groupId) {
        // Ids above 75 return at once, so nothing is queried, stored or flagged for them.
        if (groupId > 75) {
            return;
        }
        Context sContext = App.getInstance().getApplicationContext();
        Intent sIntent = new Intent(Intent.ACTION_MAIN);
        sIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager sPackageManager = sContext.getPackageManager();
        // A MAIN plus LAUNCHER query returns one entry per launcher activity, so an app with two
        // launcher icons can yield two entries.
        List<ResolveInfo> sResolveInfos = sPackageManager.queryIntentActivities(sIntent, 0);
        String[] appNames;
        // Ids 72 to 75 each pick their own array; any other id that passed the check above falls
        // to the default and uses the movie list.
        switch (groupId) {
            case 72:
                appNames = sContext.getResources().getStringArray(R.array.default_movie_app);
                break;
            case 73:
                appNames = sContext.getResources().getStringArray(R.array.default_play_app);
                break;
            case 74:
                appNames = sContext.getResources().getStringArray(R.array.default_tools_app);
                break;
            case 75:
                appNames = sContext.getResources().getStringArray(R.array.default_common_app);
                break;
            case 96:
                appNames = null;
                break;
            case 97:
                appNames = null;
                break;
            default:
                appNames = sContext.getResources().getStringArray(R.array.default_movie_app);
                break;
        }
        ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
        if (sResolveInfos != null) {
            for (ResolveInfo res : sResolveInfos) {
                // Matching is by substring on the display label, so a label such as "Video Player
                // Pro" matches a list entry "Player".
                if (containsKey(appNames, res.loadLabel(sPackageManager).toString())) {
                    AppInfo sAppInfo = new AppInfo();
                    sAppInfo.manual = 1;
                    sAppInfo.folderType = groupId;
                    sAppInfo.packageName = res.activityInfo.packageName;
                    sAppInfo.className = res.activityInfo.name;
                    appList.add(sAppInfo);
                }
            }
        }
        // Called even when no app matched, in which case an empty list is passed.
        DbContent.AppInfo.addAppList(appList, groupId, true);
        // Id 73, like any id not named below, reaches the final else and sets isSortPlayApp.
        if (groupId == 72) {
            SettingInfo.getInstance().isSortMovieApp = true;
            SettingInfo.getInstance().save();
        } else if (groupId == 74) {
            SettingInfo.getInstance().isSortToolsApp = true;
            SettingInfo.getInstance().save();
        } else if (groupId == 75) {
            SettingInfo.getInstance().isSortCommonApp = true;
            SettingInfo.getInstance().save();
        } else if (groupId == 96) {
            SettingInfo.getInstance().isSortCommonListApp = true;
            SettingInfo.getInstance().save();
        } else if (groupId == 97) {
            SettingInfo.getInstance().isSortGameListApp = true;
            SettingInfo.getInstance().save();
        } else {
            SettingInfo.getInstance().isSortPlayApp = true;
            SettingInfo.getInstance().save();
        }
    }

    /**
     * 判断key是否包含数组中任一文本
     */
    private boolean containsKey(String[] strArray, String key) {
        // A null array, or one with no matching entry, gives false.
        if (strArray != null) {
            for (int i = 0; i < strArray.length; i++) {
                // Stops at the first entry found inside the key; the order of the array does not
                // change the result.
                if (key.contains(strArray[i]))
                    return true;
            }
        }
        return false;
    }
}
