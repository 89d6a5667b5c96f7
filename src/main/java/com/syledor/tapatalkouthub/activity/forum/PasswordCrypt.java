/*
 * Encrypts and decrypts strings with AES after setPassword has turned a password into the key; the
 * results are Base64. encrypt and decrypt report failures as null rather than throwing.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored forum password with AES under a key made from the device id, so the stored
 * text is Base64 and only this device reads it back.
 */
public class PasswordCrypt {
	private SecretKeySpec key;

	public void setPassword(String password) {
		try {
			// A null password is hashed as the empty string.
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
			// The first 16 of the 32 digest bytes form a 128-bit AES key.
			key = new SecretKeySpec(digest, 0, 16, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// NO_WRAP keeps the output on one line.
			return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, including a call before setPassword left the key unset, gives null.
			return null;
		}
	}

	/** Returns null for text this key did not make. */
	public String decrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A wrong key usually surfaces here as a padding failure, as does text that is not
			// valid Base64.
			return null;
		}
	}
}
