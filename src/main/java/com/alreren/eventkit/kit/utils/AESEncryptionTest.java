/*
 * Encrypts a fixed sample JSON request body with an AES key and prints the ciphertext as Base64,
 * as a runnable check of AESUtil.encrypt.
 */
package com.alreren.eventkit.kit.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptionTest {
    public static void main(String[] args) throws Exception {
        // The key is the UTF-8 bytes of a 32-character ASCII string, so it is 32 bytes long;
        // SecretKeySpec wraps all of them as an AES key.
        byte[] keyBytes = "1234567890ABCDEF1234567890ABCDEF".getBytes(StandardCharsets.UTF_8);
        String textStr = """
                {
                    "consumer": {
                        "channelId": "83",
                        "appId": "APP_EXAMPLE",
                        "moduleId": "MA_PSE_VNZ",
                        "ipDevice": "203.0.113.10"
                    },
                    "transactionHeader": {
                        "transactionType": "QUERY",
                        "transactionId": "3fa85f64-5717-4562-b3fc-2c963f66afa6",
                        "transactionDate": "2018-07-03T17:54:36.762-05:00"
                    }
                }""";
        final SecretKey key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

        byte[] result = AESUtil.encrypt(key, textStr.getBytes(StandardCharsets.UTF_8));

        // The encrypted bytes are printed in standard Base64 so the output stays printable.
        System.out.println(Base64.getEncoder().encodeToString(result));
    }
}
