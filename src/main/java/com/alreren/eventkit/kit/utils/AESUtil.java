package com.alreren.eventkit.kit.utils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES in GCM mode (AES/GCM/NoPadding) with a random 12-byte nonce and a 128-bit tag.
 *
 * encrypt returns nonce || ciphertext || tag, and decrypt expects that same layout, so the output
 * of one is the input of the other with nothing else to pass along. The key size follows the key
 * (16, 24 or 32 bytes).
 */
public class AESUtil {

    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private AESUtil() {
    }

    /**
     * Encrypts data under key with a fresh random nonce, which is prepended to the result.
     */
    public static byte[] encrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
        byte[] sealed = cipher.doFinal(data);
        byte[] result = new byte[NONCE_LENGTH + sealed.length];
        System.arraycopy(nonce, 0, result, 0, NONCE_LENGTH);
        System.arraycopy(sealed, 0, result, NONCE_LENGTH, sealed.length);
        return result;
    }

    /**
     * Decrypts nonce || ciphertext || tag as produced by encrypt. A wrong key or altered data
     * throws AEADBadTagException.
     */
    public static byte[] decrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
        if (data == null || data.length < NONCE_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new AEADBadTagException("ciphertext too short for AES/GCM");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, NONCE_LENGTH));
        return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
    }
}
