/*
 * Static helpers for HMAC-SHA256 and for KeyCipher encryption and decryption; each returns null on
 * failure instead of throwing.
 */
package mail139.umcsdk.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
	/**
	 * Returns null when the HmacSHA256 algorithm is unavailable or the key is rejected by init.
	 */
	public static byte[] hmacSha256(byte[] key, byte[] data) {
        byte[] bytes = null;
        
        Mac mac = null;
        SecretKeySpec keySpec = null;
		try {
			mac = Mac.getInstance("HmacSHA256");
			keySpec = new SecretKeySpec(key, "HmacSHA256");
			mac.init(keySpec);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return bytes;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return bytes;
		}
		
        bytes = mac.doFinal(data);

        return bytes;
    }

    /**
     * Any exception, whether from the KeyCipher constructor or from encrypt, yields null, so
     * callers cannot tell a bad key from bad content.
     */
    public static String encryptWithKey(String key, String content) {
        try {
            KeyCipher cipher = new KeyCipher(key);
            return cipher.encrypt(content);
        } catch (Exception e) {
        }

        return null;
    }

    public static String decryptWithKey(String key, String encoded) {
        try {
            KeyCipher cipher = new KeyCipher(key);
            return cipher.decrypt(encoded);
        } catch (Exception e) {
        }

        return null;
    }
}
