package com.alreren.eventkit.kit.utils;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA encryption with PKCS#1 v1.5 padding (RSA/ECB/PKCS1Padding).
 *
 * Keys are given as text, PEM or the bare Base64 body: an X.509 public key, a PKCS#8 private key.
 */
public class RASUtil {

    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    private RASUtil() {
    }

    public static byte[] encrypt(String publicKey, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeKeyText(publicKey))));
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(String privateKey, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodeKeyText(privateKey))));
        return cipher.doFinal(data);
    }

    /**
     * Drops PEM armour lines and whitespace, then Base64-decodes the rest.
     */
    private static byte[] decodeKeyText(String keyText) throws InvalidKeyException {
        if (keyText == null || keyText.trim().isEmpty()) {
            throw new InvalidKeyException("key is empty");
        }
        try {
            return Base64.getDecoder().decode(keyText.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("key is not valid Base64: " + e.getMessage());
        }
    }
}
