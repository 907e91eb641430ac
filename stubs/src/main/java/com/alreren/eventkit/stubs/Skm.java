// Stand-in for the key service (SKM, not the real one), answered by the stand-in sidecar; see the class comment.
package com.alreren.eventkit.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alreren.eventkit.common.model.Message;
import com.moandjiezana.toml.Toml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the key service (SKM) that Security asks through the sidecar; not the real service.
 * It makes its own RSA pair at start. Event [skm].pubKeyEventId answers {cryptoAlgorithm: rsa} with
 * {publicPem}. Event [skm].keysEventId takes {request, key, cryptoAlgorithm: rsa}: key is an AES key
 * encrypted (RSA/ECB/PKCS1Padding) with that public key, request the AES/GCM ciphertext (nonce first)
 * of {services: [{serviceId, keyType}]}; it answers {response: the same AES/GCM ciphertext of
 * {total, result: [{result: [{keyType: T-PUB, keyValue}, {keyType: T-PRI, keyValue}]}]}}, with each
 * service's pair from the key file [skm].keyFile (path from where the stand-in starts). Every answer is
 * {errorCode, errorMsg, response}; errorCode 1 for another algorithm or a service/key type not in the file.
 */
public class Skm {
    public static void register(Toml settings) {
        Toml table = settings.getTable("skm");
        if (null == table) {
            return;
        }
        Map<String, Object> keyFile = new Toml().read(new File(table.getString("keyFile"))).toMap();
        KeyPair own;
        try {
            own = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        String publicPem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(own.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
        Sidecar.SERVICES.put(table.getString("pubKeyEventId"), message -> {
            String algorithm = JSON.parseObject(new String(message.getBody(), StandardCharsets.UTF_8)).getString("cryptoAlgorithm");
            return reply(message, "rsa".equalsIgnoreCase(algorithm) ? null : "unsupported cryptoAlgorithm " + algorithm, Map.of("publicPem", publicPem));
        });
        Sidecar.SERVICES.put(table.getString("keysEventId"), message -> {
            JSONObject crypto = JSON.parseObject(new String(message.getBody(), StandardCharsets.UTF_8));
            if (!"rsa".equalsIgnoreCase(crypto.getString("cryptoAlgorithm"))) {
                return reply(message, "unsupported cryptoAlgorithm " + crypto.getString("cryptoAlgorithm"), null);
            }
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, own.getPrivate());
                SecretKey aes = new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(crypto.getString("key"))), "AES");
                JSONObject request = JSON.parseObject(new String(gcm(Cipher.DECRYPT_MODE, aes, Base64.getDecoder().decode(crypto.getString("request"))), StandardCharsets.UTF_8));
                List<Object> result = new ArrayList<>();
                for (JSONObject service : request.getJSONArray("services").toJavaList(JSONObject.class)) {
                    String keyType = service.getString("keyType");
                    Map<?, ?> pair = (Map<?, ?>) keyFile.get(service.getString("serviceId"));
                    if (null == pair || !String.valueOf(pair.get("keyType")).equalsIgnoreCase(keyType)) {
                        return reply(message, "no " + keyType + " keys for service " + service.getString("serviceId"), null);
                    }
                    result.add(Map.of("result", List.of(Map.of("keyType", keyType + "-PUB", "keyValue", pair.get("publicKey")),
                            Map.of("keyType", keyType + "-PRI", "keyValue", pair.get("privateKey")))));
                }
                byte[] keys = JSON.toJSONBytes(Map.of("total", result.size(), "result", result));
                return reply(message, null, Map.of("response", Base64.getEncoder().encodeToString(gcm(Cipher.ENCRYPT_MODE, aes, keys))));
            } catch (GeneralSecurityException e) {
                return reply(message, "cannot decrypt the request: " + e, null);
            }
        });
    }

    private static Message reply(Message message, String error, Object response) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("errorCode", null == error ? 0 : 1);
        reply.put("errorMsg", null == error ? "" : error);
        reply.put("response", null == error ? response : null);
        message.setBody(JSON.toJSONBytes(reply));
        return message;
    }

    /** AES/GCM with a 12-byte nonce in front of the ciphertext and a 128-bit tag. */
    private static byte[] gcm(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(mode, key, new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        }
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        byte[] ciphertext = cipher.doFinal(data);
        byte[] out = new byte[12 + ciphertext.length];
        System.arraycopy(nonce, 0, out, 0, 12);
        System.arraycopy(ciphertext, 0, out, 12, ciphertext.length);
        return out;
    }
}
