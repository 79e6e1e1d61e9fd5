package com.evreria.cathaymarket;

import static org.junit.Assert.assertEquals;

import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.smb.Apk;
import com.evreria.cathaymarket.util.EnumApkStatus;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import storeserver.PcTool;

/** A market app clicked in USB mode is installed by the store's PC tool; one the PC no longer holds gives a hint. */
@RunWith(RobolectricTestRunner.class)
public class UsbInstallTest {

    private static Apk apk(String name) {
        for (Apk apk : ReadNativeFile.getInstace().getApks()) {
            if (apk.getName().equals(name)) {
                return apk;
            }
        }
        throw new AssertionError(name);
    }

    private static void await(Apk apk, EnumApkStatus status) throws Exception {
        StorePhone.await(10000, () -> apk.getStatus() == status);
        assertEquals(status, apk.getStatus());
    }

    @Test
    public void pcInstallsClickedAppOrHintsWhenItLacksTheFile() throws Exception {
        PcTool pc = StorePhone.pcTool("app\t1\t游戏\t8\tcom.example.chess\t1\t1.0\t象棋");
        StorePhone.apk(pc.dir, "com.example.chess");
        StorePhone.usbStart(pc).findViewById(R.id.ignore_button).performClick();
        StorePhone.next(null);
        new File(pc.dir, "apks/com.example.chess.apk").delete(); // gone from the PC since it pushed the index
        Apk fish = apk("捕鱼达人"), chess = apk("象棋");
        await(fish, EnumApkStatus.INSTALL);

        fish.mBtndownload4ShowAll.performClick();
        await(fish, EnumApkStatus.OPEN);
        assertEquals("com.example.fish",
                StorePhone.app().getPackageManager().getPackageInfo("com.example.fish", 0).packageName);

        chess.mBtndownload4ShowAll.performClick();
        assertEquals(EnumApkStatus.INSTALLING, chess.getStatus());
        await(chess, EnumApkStatus.INSTALL);
        assertEquals("安装象棋失败：NoFound!", ShadowToast.getTextOfLatestToast());
    }
}
