package com.daldato.optimizer.engine.addetect;

/**
 * Reports the progress when scanning apk files.
 *
 * @see com.daldato.optimizer.engine.addetect.IAdDetect#detectApps(java.util.List, IDetectorProgressListener)
 */
public interface IDetectorProgressListener {

    /**
     * Invoked when scanning every single apk file.
     *
     * @param cur The index of the scan.
     * @param total Total count of .apk files.
     * @param packageName The package full name of the target app that is scanned recently.
     * @param item The scan result of the target app.
     * @return return false to end the scan in advance, return true to continue the scan.
     */
    public boolean progress(int cur, int total, String packageName,
                            AdAppInfo item);
}
