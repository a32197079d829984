/*
 * Turns a hex string into bytes and decrypts them with DES under a fixed key, reading the plain
 * text as UTF-8.
 */
package quararix.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import quararix.QuararixException;

/**
 * DES (ECB, PKCS5 padding) of stored passwords; the cipher text is written in hex.
 */
public class EncryptUtil {
	private static final byte[] DES_KEY = "quararix".getBytes();

	public static String decryptDES(String hex) {
		try {
			// Two hex digits per byte; an odd trailing digit is dropped, e.g. length 5 gives 2
			// bytes.
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
			return new String(cipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			// Any failure is rethrown unchecked.
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
}
