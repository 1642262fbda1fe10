/*
 * Encrypts and decrypts an account ID with AES in CBC mode, using a key derived on each call from
 * the SHA-256 digest of a fixed seed. Encryption puts a fresh random IV in front of the ciphertext
 * and Base64-encodes both. Decryption splits that layout apart again, so the two methods must
 * agree on IV_SIZE and the key.
 */
package com.lanretix.ar.tenorin.util;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * アカウントIDの暗号化/復号
 * AES-128/CBC、出力はBase64(IV + 暗号文)
 */
public class KslCipherSystem {
	/** 鍵の元になる文字列 */
	private static final String KEY_SEED = "com.lanretix.ar.tenorin.account";
	/** IVのサイズ */
	private static final int IV_SIZE = 16;

	/**
	 * アカウントIDを暗号化する
	 * @return Base64文字列、失敗時はnull
	 */
	public static String encryptAuOneId(Context ctx, String id) {
		if (id == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_SIZE];
			// A new IV on each call makes two encryptions of the same ID differ.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(id.getBytes("UTF-8"));
			byte[] out = new byte[IV_SIZE + enc.length];
			System.arraycopy(iv, 0, out, 0, IV_SIZE);
			System.arraycopy(enc, 0, out, IV_SIZE, enc.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("encrypt error " + e);
			return null;
		}
	}

	/**
	 * アカウントIDを復号する
	 * @return アカウントID、失敗時はnull
	 */
	public static String decryptAuOneId(String crypted) {
		if (crypted == null) {
			return null;
		}
		try {
			byte[] in = Base64.decode(crypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Decoded input shorter than 16 bytes makes IvParameterSpec throw, and bad padding
			// fails in doFinal. Both are caught and give null.
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_SIZE));
			return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), "UTF-8");
		} catch (Exception e) {
			Log.e("decrypt error " + e);
			return null;
		}
	}

	private static SecretKeySpec getKey() throws Exception {
		// The first 16 of the 32 digest bytes form an AES-128 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
