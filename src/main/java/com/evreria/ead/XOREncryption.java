package com.evreria.ead;

/**
 * index.dat的加密：与循环的密钥逐字节异或，加密与解密相同
 */
public class XOREncryption {

	private static final byte[] KEY = "evreria.cathaymarket".getBytes();

	/**
	 * 就地解密(再调用一次即加密)
	 */
	public void decrypt(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= KEY[i % KEY.length];
		}
	}
}
