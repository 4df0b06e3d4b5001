/*
 * Encrypts and decrypts strings with DES in ECB mode and PKCS5 padding. The plaintext is UTF-8 and
 * the ciphertext is NO_WRAP Base64.
 */
package mail139.umcsdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 以给定密钥（8字节，DES）加解密字符串，密文为Base64文本
 */
public class KeyCipher {

	private final SecretKeySpec keySpec;

	public KeyCipher(String key) {
		// The key's UTF-8 bytes are used as given; their length is only checked when cipher
		// initialises a Cipher, so a wrongly sized key fails in encrypt or decrypt.
		keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES");
	}

	public String encrypt(String content) throws Exception {
		byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(
				content.getBytes(StandardCharsets.UTF_8));
		return EncodingUtils.encode(bytes, Base64.NO_WRAP);
	}

	public String decrypt(String encoded) throws Exception {
		byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(
				Base64.decode(encoded, Base64.NO_WRAP));
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * A new Cipher is made per call because Cipher objects hold state and aren't thread-safe.
	 * Padding rounds up to 8 bytes, so "abc" encrypts to 8 bytes, which is 12 Base64 characters.
	 */
	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, keySpec);
		return cipher;
	}
}
