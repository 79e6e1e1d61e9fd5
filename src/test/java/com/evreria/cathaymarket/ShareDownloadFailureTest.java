package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;

import com.evreria.cathaymarket.service.cmd.AbsCmdSmbDownload;
import com.evreria.cathaymarket.service.smb.MktSmbMgr;
import com.evreria.cathaymarket.util.MktConst;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A download of a file that the store's share lacks ends as a failure, not as a success. */
@RunWith(RobolectricTestRunner.class)
public class ShareDownloadFailureTest {

    @Test
    public void missingShareFileReachesOnFailure() throws Exception {
        MktSmbMgr.instance().init(System.getProperty("store.gateway"));
        StoreShare.until(() -> MktSmbMgr.instance().getRootDir() != null);
        final int[] outcome = { 0 };
        AbsCmdSmbDownload<File> download = new AbsCmdSmbDownload<File>() {
            public File postBackground(File file) {
                return file;
            }

            public void onProgressUpdate(int progress) {
            }

            public void onFailure() {
                outcome[0] = -1;
            }

            public void onSuccess(File result) {
                outcome[0] = 1;
            }
        };
        download.setSrcDir(MktConst.instance().SUB_DIR_APKS);
        download.setSrcFilename("missing.apk");
        download.setDstDir(MktConst.instance().CACHE_APK_DIR.toString());
        download.setDstFileName("missing.apk");
        MktSmbMgr.instance().execute(download);
        StoreShare.until(() -> outcome[0] != 0);

        assertEquals(-1, outcome[0]);
    }
}
