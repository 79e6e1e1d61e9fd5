/*
 * Runs an update as a check followed by an install, through two listener interfaces, and is held
 * as one shared instance. AdResManager registers itself as both listeners when it is built.
 */
package garvorio;

import android.content.Context;

/**
 * 升级处理就在这里
 */
class ResUpdater {

    private static ResUpdater instance = null;
    private ResCheckListener checkListener = null;
    private ResInstallListener installListener = null;

    final String tmpDirName = "data_tmp";
    final String tmpPath;
    final boolean debug = AdUtils.debug;
    final Context context;

    private ResUpdater(Context c) {
        tmpPath = c.getFilesDir().getAbsolutePath() + "/" + tmpDirName;
        context = c;
    }

    public void setCheckListener(ResCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setInstallListener(ResInstallListener installListener) {
        this.installListener = installListener;
    }

    /**
     * Uses the same detector lock as AdResManager.getInstance; the first context passed in fixes
     * tmpPath.
     */
    public static ResUpdater getInstance(Context c) {
        synchronized (AdDetectorEngineHelper.getDetectorLock()) {
            if (instance == null) {
                instance = new ResUpdater(c);
            }
            return instance;
        }
    }

    /**
     * Calls both listeners without null checks, so both must be set first. A failed check returns
     * false and skips the install.
     */
    public boolean updateRes(String path) {
        AdUtils.logMessage("", "@@@@@@@@@@@ updateRes path = " + path);
        boolean checkOk = checkListener.check(path);
        if (checkOk) {
            return installListener.install(path);
        } else {
            return checkOk;
        }
    }

    /**
     * 响应校验操作;
     */
    interface ResCheckListener {
        /**
         * 返回校验是否成功
         * 
         * @param dataPath 升级数据包路径
         * @return 是否可用
         */
        boolean check(String dataPath);
    }

    /**
     * 内容安装监听器
     */
    interface ResInstallListener {
        /**
         * 是否安装成功
         */
        boolean install(String newData);
    }

}
