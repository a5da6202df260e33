/*
 * Encrypt and decrypt share one helper and differ only in cipher mode. The SHA-256 digest gives a
 * 32-byte AES key, so a key text of any length works.
 */
package com.calvito.tools.util;

import com.calvito.exception.ApplicationException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * AES加解密，密钥由密钥文本的SHA-256摘要生成
 */
public class AESUtils {

	public static byte[] encrypt(byte[] data, String key) {
		return cipher(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, String key) {
		return cipher(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] cipher(int mode, byte[] data, String key) {
		try {
			// ECB with PKCS5 padding uses no IV, and output is padded up to whole 16-byte blocks.
			// For example, a 20-byte input encrypts to 32 bytes.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(DigestUtils.sha256(key), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// On decrypt, bad padding or an input length that is not a multiple of 16 fails here
			// and is rethrown as an unchecked ApplicationException.
			throw new ApplicationException(mode == Cipher.ENCRYPT_MODE ? "数据加密失败" : "数据解密失败", e);
		}
	}
}
