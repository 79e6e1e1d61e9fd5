package com.evreria.ead;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 与云端交换的数据格式：UTF-8文本经gzip压缩后以十六进制字符串传送
 */
public class GZipUtil {

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * 压缩文本，返回压缩结果的十六进制字符串
	 */
	public String gZip(String text) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(bos);
		gos.write(text.getBytes("UTF-8"));
		gos.close();
		StringBuilder sb = new StringBuilder();
		for (byte b : bos.toByteArray()) {
			sb.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
		}
		return sb.toString();
	}

	/**
	 * 解压gzip数据为文本；数据无法解压时返回空字符串
	 */
	public String unGZip(byte[] data) {
		try {
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = gis.read(buffer)) > 0) {
				bos.write(buffer, 0, length);
			}
			gis.close();
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 十六进制字符串(不分大小写)转为字节数组
	 */
	public byte[] hexStr2Bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return bytes;
	}
}
