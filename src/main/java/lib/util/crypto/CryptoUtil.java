/*
 * Decrypts a Base64 string with a key derived again on each call, and turns every decoding or
 * cipher failure into an empty result.
 */
package lib.util.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with a 128-bit key made from the first 16 bytes of the SHA-256 of the
 * key text; the data is Base64 text.
 */
public class CryptoUtil {

    /**
     * The decrypted text, or "" for empty or undecryptable data.
     */
    public static String decrypt(String data, String key) {
        // Null or empty data returns "" before the key is used.
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            // The key text must not be null; a null key throws a NullPointerException, which this
            // method does not catch.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
            // Invalid Base64 raises IllegalArgumentException, and a wrong key usually fails the
            // padding check. Both give "", the same result as a plaintext that is itself empty.
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}
