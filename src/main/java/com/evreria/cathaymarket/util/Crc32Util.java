/*
 * Derives a checksum for an APK from its signature file. The first non-directory zip entry whose
 * name contains both "META-INF" and ".SF" is read whole and run through a table-driven reflected
 * CRC-32 with polynomial 0xEDB88320. The package-name variant looks up the installed APK path
 * first. Both public lookups return 0 when no matching entry exists or a lookup or read fails,
 * which cannot be told apart from a real checksum of 0.
 */
package com.evreria.cathaymarket.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Crc32Util {

    public static int getApkFileSFCrc32(String apkFilePath){

        int crc32 = 0;

        try{
            byte[] bitarray = getApkUniquFileBytes(apkFilePath);
            if (null != bitarray){
                crc32 = getCRC32(bitarray);
            }
        } catch (Exception e){
        }

        return crc32;
    }

    public static int getApkFileSfCrc32ByPkgName(Context context, String packageName){

        int crc32 = 0;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            crc32 = Crc32Util.getApkFileSFCrc32(packageInfo.applicationInfo.sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return crc32;
    }

    public static byte[] getApkUniquFileBytes(String apkFilePath) throws IOException {

        File f = new File(apkFilePath);
        ZipFile z = new ZipFile(f);

        byte[] data = null;

        for(Enumeration<? extends ZipEntry> zList = z.entries(); zList.hasMoreElements();) {
            ZipEntry ze = (ZipEntry) zList.nextElement();
            if (ze.isDirectory()) {
                continue;
            }

            // These are substring tests, so an entry such as META-INF/CERT.SF matches; with
            // several .SF entries only the first in zip order is used, and null comes back if none
            // matches.
            if( ze.getName().toString().indexOf("META-INF")!=-1 &&
                    ze.getName().toString().indexOf(".SF")!=-1) {

                InputStream is = new BufferedInputStream(z.getInputStream(ze));
                data = new byte[is.available()];
                is.read(data);
                is.close();
                break;
            }
        }

        z.close();

        return data;
    }


    public static int getCRC32(byte[] bytes){
        int[] crcTable = new int[256];
        // The register starts at all ones and is inverted at the end, so an empty array gives
        // ~0xFFFFFFFF = 0.
        int crcReg = 0xFFFFFFFF;

        for (int i = 0; i < 256; i++) {
            int crc = i;
            for( int j = 8 ; j > 0; j--){
                if ((crc & 1) == 1){
                    crc = (crc >>> 1) ^ 0xEDB88320;
                } else{
                    crc >>>= 1;
                }
            }
            crcTable[i] = crc;
        }

        for (byte b : bytes) {
            // The & 0xFF drops the sign extension of negative bytes, keeping the table index in 0
            // to 255.
            crcReg = crcTable[(crcReg ^ b) & 0xFF] ^ (crcReg >>> 8);
        }

        return ~crcReg;
    }

    private Crc32Util() {
    }
}
