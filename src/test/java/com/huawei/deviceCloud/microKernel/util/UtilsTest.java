package com.huawei.deviceCloud.microKernel.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void readsThePluginManifestFromAZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {0});
            zip.putNextEntry(new ZipEntry("assets/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\nPackageName: PushPlugin\nVersionCode: 3\n\n".getBytes("UTF-8"));
        }
        Map manifest = Utils.getManifest(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("PushPlugin", manifest.get("PackageName"));
        assertEquals("3", manifest.get("VersionCode"));
    }
}
