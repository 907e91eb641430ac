/*
 * Decrypts selected fields of the service configuration with keys fetched from the SKM service
 * through the event client. decryptTheConfig first requests the SKM public key. It then sends a
 * key request encrypted under a fresh AES-256 key, which is itself encrypted with that public key,
 * and decrypts the reply with the same AES key to get the configured key type's public and private
 * keys. decryptWithCryptInfo serializes the config to JSON, runs DecryptMasker with the private
 * key over each configured path and binds the result to a new object.
 */
package com.alreren.eventkit.kit.config.security;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alreren.eventkit.common.config.CryptInfo;
import com.alreren.eventkit.common.config.DeploymentConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.client.Client;
import com.alreren.eventkit.kit.client.mesh.DefaultRequest;
import com.alreren.eventkit.kit.config.security.model.SkmKey;
import com.alreren.eventkit.kit.config.security.model.SkmKeyResult;
import com.alreren.eventkit.kit.config.security.model.SkmKeyValuesRequest;
import com.alreren.eventkit.kit.config.security.model.SkmKeysResponse;
import com.alreren.eventkit.kit.config.security.model.SkmPublicPemRequest;
import com.alreren.eventkit.kit.config.security.model.SkmPublicPemResponse;
import com.alreren.eventkit.kit.config.security.model.SkmRequestCrypto;
import com.alreren.eventkit.kit.config.security.model.SkmResponseCrypto;
import com.alreren.eventkit.kit.config.security.model.SkmServiceRequest;
import com.alreren.eventkit.kit.enums.CodecType;
import com.alreren.eventkit.kit.mask.JsonMask;
import com.alreren.eventkit.kit.mask.masker.DecryptMasker;
import com.alreren.eventkit.kit.utils.AESUtil;
import com.alreren.eventkit.kit.utils.RASUtil;
import com.alreren.eventkit.sed.client.impl.DefaultSedClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

public class Security {

    /**
     * Returns the input object itself when secure mode is off or no paths are listed, which also
     * skips both network calls.
     */
    public static ServiceConfigsProperties decryptTheConfig(ServiceConfigsProperties configs) {
        DeploymentConfig deploymentConfigs = configs.getDeployment();
        if (!deploymentConfigs.isEnableSecure()) {
            return configs;
        }
        if (deploymentConfigs.getCryptoKeyPath() == null || deploymentConfigs.getCryptoKeyPath().size() == 0) {
            return configs;
        }
        CryptInfo cryptInfo = loadCryptoKeyFromSKM(configs);
        ServiceConfigsProperties newConfigs = decryptWithCryptInfo(configs, cryptInfo);
        // These two are set on the rebuilt object after decryption, because decryptWithCryptInfo
        // returns an instance bound from JSON rather than the input.
        newConfigs.getDeployment().setCryptInfo(cryptInfo);
        newConfigs.setConfigInc(configs.getConfigInc());
        return newConfigs;
    }

    /**
     * Paths are applied in list order to one evolving JSON string, so each path sees the output of
     * the earlier ones; the path list is read from the input config. Any failure, including a path
     * that fails to decrypt, becomes a ServiceException carrying only the cause's message.
     */
    public static ServiceConfigsProperties decryptWithCryptInfo(ServiceConfigsProperties configs, CryptInfo cryptInfo) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {

            // 对象转换为json字符串
            String json = objectMapper.writeValueAsString(configs);

            // 解密
            DecryptMasker masker = new DecryptMasker();
            for (String path : configs.getDeployment().getCryptoKeyPath()) {
                json = JsonMask.jsonMasking(json, path, masker, cryptInfo.getPrivateKey());
            }
            // 解析成serviceConfigs
            return objectMapper.readValue(json, ServiceConfigsProperties.class);
        } catch (Exception e) {
            throw new ServiceException("decrypt config fail with privateKey, err:" + e.getMessage());
        }
    }

    /**
     * Builds a fresh client against serverAddress on each call. The public-key call has to come
     * first because its result encrypts the AES key of the second request.
     */
    private static CryptInfo loadCryptoKeyFromSKM(ServiceConfigsProperties configs) {
        DefaultSedClient defaultClient = new DefaultSedClient(configs.getServerAddress());
        Client client = new Client(defaultClient);
        String skmPubKey = getSKMPubKey(configs, client);

        return cryptoAndGetPriKey(configs, client, skmPubKey);
    }

    /**
     * Returns only what the reply holds: either key in the CryptInfo stays null when no entry of
     * the matching type comes back.
     */
    private static CryptInfo cryptoAndGetPriKey(ServiceConfigsProperties configs, Client client, String skmPubKey) {
        SkmServiceRequest skmServiceRequest = new SkmServiceRequest();
        skmServiceRequest.setKeyType(configs.getDeployment().getCryptoKeyType());
        skmServiceRequest.setServiceId(configs.getDeployment().getCryptoServiceKey());
        skmServiceRequest.setSystemType("APP");
        skmServiceRequest.setEffectTime(new Date());
        // 当前时间
        long now = new Date().getTime();
        // 100年之后的时间（36500天）
        long futureTime = now + 3153600000000L;
        skmServiceRequest.setExpireTime(new Date(futureTime));
        // The operator joins the service, instance and node IDs, e.g. svc, i1 and n1 give
        // svc-i1-n1. StandardConfigLoader copies the node and instance IDs from the environment.
        skmServiceRequest.setOperator(configs.getService().getServiceID() + "-" + configs.getService().getInstanceID() + "-" + configs.getService().getNodeID());
        skmServiceRequest.setRequestTime(new Date());

        SkmKeyValuesRequest skmKeyValuesRequest = new SkmKeyValuesRequest();
        // Each request carries one service, which is why only the first result entry is read
        // later.
        skmKeyValuesRequest.setServices(Collections.singletonList(skmServiceRequest));

        ObjectMapper objectMapper = new ObjectMapper();
        String reqJson;
        try {
            reqJson = objectMapper.writeValueAsString(skmKeyValuesRequest);
        } catch (JsonProcessingException e) {
            throw new ServiceException("format skmKeyValuesRequest json fail, err:" + e.getMessage());
        }

        SecretKey aesKey;
        SkmRequestCrypto skmRequestCrypto;
        try {
            // A new AES key is made on each call and kept local, because the same key must decrypt
            // the reply below.
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");

            keyGen.init(256);
            aesKey = keyGen.generateKey();
            // The request JSON is encrypted with the AES key, and the raw AES key bytes are
            // encrypted with the SKM public key; both are sent Base64-encoded.
            byte[] output = AESUtil.encrypt(aesKey, reqJson.getBytes());

            byte[] key = RASUtil.encrypt(skmPubKey, aesKey.getEncoded());

            skmRequestCrypto = new SkmRequestCrypto();
            skmRequestCrypto.setRequest(Base64.encodeBase64String(output));
            skmRequestCrypto.setKey(Base64.encodeBase64String(key));
            skmRequestCrypto.setCryptoAlgorithm("rsa");
        } catch (Exception e) {
            throw new ServiceException("encrypt Request fail,err:" + e.getMessage());
        }

        DefaultRequest defaultRequest = DefaultRequest.build();
        // Retries, waiting time and timeout come from the deployment config, with the two
        // durations given in milliseconds; the event ID and version select the key topic.
        defaultRequest.requestOptions().setMaxRetryTimes(configs.getDeployment().getMaxRetryTimes())
                .setMaxWaitingTime(Duration.ofMillis(configs.getDeployment().getMaxWaitingMilliseconds()))
                .setCallWrappers(new String[0])
                .setCallInterceptors(new String[0])
                .setDecoder(CodecType.TEXT)
                .setTopicType("TRN")
                .setVersion(configs.getDeployment().getGetServicesKeysTopicVersion())
                .setOrg(configs.getService().getOrg())
                .setWks(configs.getService().getWks())
                .setEnv(configs.getService().getEnv())
                .setSu(configs.getService().getSu())
                .setEventID(configs.getDeployment().getGetServicesKeysTopic())
                .setSu(configs.getService().getSu())
                .setMaxRetryTimes(configs.getDeployment().getMaxRetryTimes())
                .setTimeout(Duration.ofMillis(configs.getDeployment().getRequestTimeoutMilliseconds()));

        defaultRequest.setBody(skmRequestCrypto);

        SkmResponseCrypto skmResponseCrypto;
        try {
            // The body is taken as raw bytes and passed to parseBody, which rejects a non-zero
            // errorCode before binding.
            byte[] body = client.syncCall(defaultRequest, byte[].class).response();
            skmResponseCrypto = parseBody(body, SkmResponseCrypto.class);
        } catch (Exception e) {
            throw new ServiceException("getSKMPriKey fail, err:" + e.getMessage());
        }
        // 解析skmResponseCrypto
        byte[] resultBytes;
        try {
            // The reply's response field is Base64 text of AES ciphertext under the key generated
            // above.
            byte[] decode = Base64.decodeBase64(skmResponseCrypto.getResponse().getBytes(StandardCharsets.UTF_8));
            resultBytes = AESUtil.decrypt(aesKey, decode);
        } catch (Exception e) {
            throw new ServiceException("decrypt response fail,err:" + e.getMessage());
        }

        SkmKeysResponse skmKeysResponse;
        try {
            skmKeysResponse = objectMapper.readValue(resultBytes, SkmKeysResponse.class);
        } catch (IOException e) {
            throw new ServiceException("parse json to SkmKeysResponse fail, err:" + e.getMessage());
        }

        // Only total is checked before the first result's key list is read.
        if (skmKeysResponse.getTotal() <= 0) {
            throw new ServiceException("getSKMPriKey fail, result is empty");
        }

        List<SkmKey> skmKeys = skmKeysResponse.getResult().get(0).getResult();
        String cryptoPubKey = null;
        String cryptoPriKey = null;
        // Key types match case-insensitively against cryptoKeyType plus -PUB or -PRI, so type K
        // matches k-pub and K-PRI. A later match overwrites an earlier one.
        for (SkmKey skmKey : skmKeys) {
            // 存在查询类型
            if (skmKey.getKeyType().equalsIgnoreCase(configs.getDeployment().getCryptoKeyType() + "-PUB")) {
                cryptoPubKey = skmKey.getKeyValue();
            }
            if (skmKey.getKeyType().equalsIgnoreCase(configs.getDeployment().getCryptoKeyType() + "-PRI")) {
                cryptoPriKey = skmKey.getKeyValue();
            }
        }

        return new CryptInfo(cryptoPubKey, cryptoPriKey);
    }

    /**
     * Sends an rsa public-key request to the configured public-key topic and, once parseBody has
     * checked its errorCode, returns the reply's public PEM.
     */
    private static String getSKMPubKey(ServiceConfigsProperties configs, Client client) {
        DefaultRequest defaultRequest = DefaultRequest.build();
        defaultRequest.requestOptions().setMaxRetryTimes(configs.getDeployment().getMaxRetryTimes())
                .setMaxWaitingTime(Duration.ofMillis(configs.getDeployment().getMaxWaitingMilliseconds()))
                .setCallWrappers(new String[0])
                .setCallInterceptors(new String[0])
                .setTopicType("TRN")
                .setVersion(configs.getDeployment().getGetSKMPubKeyTopicVersion())
                .setOrg(configs.getService().getOrg())
                .setWks(configs.getService().getWks())
                .setEnv(configs.getService().getEnv())
                .setSu(configs.getService().getSu())
                .setDecoder(CodecType.TEXT)
                .setEventID(configs.getDeployment().getGetSKMPubKeyTopic())
                .setTimeout(Duration.ofMillis(configs.getDeployment().getRequestTimeoutMilliseconds()));
        SkmPublicPemRequest req = new SkmPublicPemRequest("rsa");
        defaultRequest.setBody(req);

        SkmPublicPemResponse response;
        try {
            byte[] body = client.syncCall(defaultRequest, byte[].class).response();
            response = parseBody(body, SkmPublicPemResponse.class);
        } catch (Exception e) {
            throw new ServiceException("getSKMPubKey fail, err:" + e.getMessage());
        }

        return response.getPublicPem();
    }


    /**
     * Names the same envelope members, errorCode, errorMsg and response, that parseBody reads
     * directly.
     */
    private static Map<String, String> responseAutoParseKeyMapping() {
        HashMap<String, String> responseAutoParseKeyMapping = new HashMap<>();
        responseAutoParseKeyMapping.put("type", "json");
        responseAutoParseKeyMapping.put("errorCodeKey", "errorCode");
        responseAutoParseKeyMapping.put("errorMsgKey", "errorMsg");
        responseAutoParseKeyMapping.put("responseDataKey", "response");
        return responseAutoParseKeyMapping;
    }

    /**
     * Reads a JSON envelope with fastjson. errorCode is compared as a string, case-insensitively,
     * to 0, and the string form of the response member is bound to clazz with Jackson. For
     * example, {"errorCode":"1","errorMsg":"m"} throws a ServiceException with the message parse
     * body fail, errorCode:1, errorMsg:m.
     */
    private static <T> T parseBody(byte[] body, Class<T> clazz) throws IOException {
        JSONObject jsonObject = JSONObject.parseObject(new String(body));

        String errorCodeValue = jsonObject.getString("errorCode");
        if (!errorCodeValue.equalsIgnoreCase("0")) {
            String errorMsg = jsonObject.getString("errorMsg");
            throw new ServiceException("parse body fail, errorCode:" + errorCodeValue + ", errorMsg:" + errorMsg);
        }

        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(jsonObject.getString("response"), clazz);
    }
}
