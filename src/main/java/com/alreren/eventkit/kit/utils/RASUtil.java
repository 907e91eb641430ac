package com.alreren.eventkit.kit.utils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA encryption with PKCS#1 v1.5 padding (RSA/ECB/PKCS1Padding).
 *
 * Keys are given as text: either PEM (the header, footer and line breaks are dropped) or the bare
 * Base64 body. Public keys may be X.509 SubjectPublicKeyInfo ("PUBLIC KEY") or PKCS#1
 * ("RSA PUBLIC KEY"); private keys may be PKCS#8 ("PRIVATE KEY") or PKCS#1 ("RSA PRIVATE KEY").
 *
 * Data longer than one RSA block is handled in blocks: encrypt splits the input into chunks of
 * (modulus bytes - 11) and concatenates the encrypted blocks, and decrypt splits its input into
 * blocks of the modulus size. For input that fits in one block this is plain single-block RSA.
 */
public class RASUtil {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * Bytes PKCS#1 v1.5 padding takes from each encryption block.
     */
    private static final int PKCS1_PADDING_OVERHEAD = 11;

    /**
     * DER of the AlgorithmIdentifier for rsaEncryption (OID 1.2.840.113549.1.1.1, NULL parameters).
     */
    private static final byte[] RSA_ALGORITHM_IDENTIFIER = {
            0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    private RASUtil() {
    }

    /**
     * Encrypts data with the RSA public key given as PEM or bare Base64 text.
     */
    public static byte[] encrypt(String publicKey, byte[] data) throws GeneralSecurityException {
        PublicKey key = parsePublicKey(publicKey);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int blockSize = modulusBytes(key) - PKCS1_PADDING_OVERHEAD;
        return doBlocks(cipher, data, blockSize);
    }

    /**
     * Decrypts data with the RSA private key given as PEM or bare Base64 text.
     */
    public static byte[] decrypt(String privateKey, byte[] data) throws GeneralSecurityException {
        PrivateKey key = parsePrivateKey(privateKey);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return doBlocks(cipher, data, modulusBytes(key));
    }

    private static byte[] doBlocks(Cipher cipher, byte[] data, int blockSize) throws GeneralSecurityException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (data.length <= blockSize) {
            return cipher.doFinal(data);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            int length = Math.min(blockSize, data.length - offset);
            out.writeBytes(cipher.doFinal(data, offset, length));
        }
        return out.toByteArray();
    }

    private static int modulusBytes(Key key) throws InvalidKeyException {
        if (!(key instanceof RSAKey)) {
            throw new InvalidKeyException("not an RSA key");
        }
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static PublicKey parsePublicKey(String publicKey) throws GeneralSecurityException {
        byte[] der = decodeKeyText(publicKey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        try {
            return keyFactory.generatePublic(new X509EncodedKeySpec(der));
        } catch (InvalidKeySpecException e) {
            // PKCS#1 RSAPublicKey: wrap it as SubjectPublicKeyInfo { algorithm, BIT STRING key }.
            byte[] bitString = new byte[der.length + 1];
            System.arraycopy(der, 0, bitString, 1, der.length);
            byte[] spki = derSequence(RSA_ALGORITHM_IDENTIFIER, derElement(0x03, bitString));
            try {
                return keyFactory.generatePublic(new X509EncodedKeySpec(spki));
            } catch (InvalidKeySpecException ignored) {
                throw e;
            }
        }
    }

    private static PrivateKey parsePrivateKey(String privateKey) throws GeneralSecurityException {
        byte[] der = decodeKeyText(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        try {
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (InvalidKeySpecException e) {
            // PKCS#1 RSAPrivateKey: wrap it as PrivateKeyInfo { version 0, algorithm, OCTET STRING key }.
            byte[] version = derElement(0x02, BigInteger.ZERO.toByteArray());
            byte[] pkcs8 = derSequence(version, RSA_ALGORITHM_IDENTIFIER, derElement(0x04, der));
            try {
                return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            } catch (InvalidKeySpecException ignored) {
                throw e;
            }
        }
    }

    /**
     * Drops PEM armour lines and any whitespace (including literal "\n" sequences left by escaped
     * text), then Base64-decodes the rest.
     */
    private static byte[] decodeKeyText(String keyText) throws InvalidKeyException {
        if (keyText == null || keyText.trim().isEmpty()) {
            throw new InvalidKeyException("key is empty");
        }
        String body = keyText
                .replaceAll("-----(BEGIN|END)[^-]*-----", "")
                .replace("\\n", "")
                .replace("\\r", "")
                .replaceAll("\\s", "");
        try {
            return Base64.getDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("key is not valid Base64: " + e.getMessage());
        }
    }

    private static byte[] derSequence(byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        return derElement(0x30, content.toByteArray());
    }

    private static byte[] derElement(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
            int start = lengthBytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (lengthBytes.length - start));
            out.write(lengthBytes, start, lengthBytes.length - start);
        }
        out.writeBytes(content);
        return out.toByteArray();
    }
}
