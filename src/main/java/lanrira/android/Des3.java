/*
 * Encrypts and decrypts text with Triple DES in CBC mode with PKCS5 padding, carrying the
 * ciphertext as Base64 text. Both directions build a fresh cipher from the same fixed key and IV,
 * so decode reverses encode, and each direction turns any failure into a printed stack trace and a
 * null result instead of an exception.
 */
package lanrira.android;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** Triple DES for the passwords saved in the gateway table, stored as Base64 text. */
public class Des3 {
	private static final String SECRET_KEY = "lanrira-android-saved-pw";
	private static final String IV = "01234567";

	/**
	 * DESedeKeySpec needs at least 24 key bytes and DESede CBC needs an 8-byte IV, or this throws;
	 * a new Cipher per call means callers share no cipher state.
	 */
	private static Cipher cipher(int mode) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("desede");
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		cipher.init(mode, factory.generateSecret(new DESedeKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8))),
				new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}

	public static String encode(String plainText) {
		try {
			// Padding always adds bytes: an empty string becomes one 8-byte block, which Base64
			// turns into 12 characters.
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return java.util.Base64.getEncoder().encodeToString(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String decode(String encryptText) {
		try {
			// The basic decoder rejects line breaks and other non-Base64 characters, so such
			// stored text ends as null here.
			byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(java.util.Base64.getDecoder().decode(encryptText));
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
