package com.minezo.iwss.gui;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords kept in the device table (AES, as Base64 text).
 */
public class IWSSJNI {
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"iwss-ha-proxy-pw".getBytes(StandardCharsets.US_ASCII), "AES");

	public static String EncryptPasswd(String passwd) {
		return crypt(Cipher.ENCRYPT_MODE, passwd);
	}

	/**
	 * @return the plain password, or "" when encryptedPasswd is not one EncryptPasswd made
	 */
	public static String DecryptPasswd(String encryptedPasswd) {
		return crypt(Cipher.DECRYPT_MODE, encryptedPasswd);
	}

	private static String crypt(int mode, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			if (mode == Cipher.ENCRYPT_MODE) {
				return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			}
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			IWSSUtil.UI_err_println("IWSSJNI: cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " password: " + e);
			return "";
		}
	}
}
