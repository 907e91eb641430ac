/*
 * Loads the public key and serial number of an X.509 certificate into static fields, then uses
 * that key to check signed tokens and map their passport claim to a Password object. initJwt or
 * loadKey has to run before verifyToken, which reads the static key. The key state belongs to the
 * class, so the instance setters replace it for every caller.
 */
package com.alreren.eventkit.kit.jwt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.utils.JwtUtil;

import io.jsonwebtoken.Claims;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class JwtVerifier {

    /**
     * jwt public key
     */
    private static PublicKey PUBLIC_KEY;
    private static BigInteger SERIAL_NUMBER;


    /**
     * must call this method when service initialization
     */
    public static void initJwt(String... sslDir) {
        // With no argument the certificate is looked for in the parent of the working directory;
        // arguments after the first are ignored.
        String dir = JwtConstant.DEFAULT_SSL_DIR;
        if (sslDir.length > 0) {
            dir = sslDir[0];
        }

        loadKey(dir);
    }

    public static void loadKey(String sslDir) {
        try {
            File file = new File(sslDir);
            // The path is made absolute but not normalized, e.g. "../" from /app/bin becomes
            // /app/bin/.. and the file read is /app/bin/../server.crt.
            String topDir = file.getAbsoluteFile().toString();
            byte[] keyBytes = readFileData(topDir, JwtConstant.PUBLIC_KEY_FILE_NAME);
            // load public key
            InputStream in = new ByteArrayInputStream(keyBytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
            // The fields change only after the certificate parses, so a failed reload keeps the
            // previous key.
            PUBLIC_KEY = cert.getPublicKey();
            SERIAL_NUMBER = cert.getSerialNumber();
        } catch (Exception e) {
            throw new ServiceException("SY99999999", "Failed to parse public key, error:%s", e);
        }
    }

    public Object getPublicKey() {
        return PUBLIC_KEY;
    }

    public void setPublicKey(PublicKey publicKey) {
        PUBLIC_KEY = publicKey;
    }

    public BigInteger getSerialNumber() {
        return SERIAL_NUMBER;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        SERIAL_NUMBER = serialNumber;
    }

    private static byte[] readFileData(String workDir, String fileName) {
        Path filePath = Paths.get(workDir, fileName);
        File file = filePath.toFile();
        if (null == file) {
            throw new ServiceException("SY99999999", "Failed to read file:[%s]", filePath);
        }

        try {
            // A missing or unreadable file fails here and is wrapped in ServiceException.
            return FileUtils.readFileToByteArray(file);
        } catch (Exception e) {
            throw new ServiceException("SY99999999", "Failed to read file to byte array, error:[%s]", e);
        }
    }

    public static Password verifyToken(String tokenStr) {
        if (null == tokenStr) {
            return null;
        }

        String realTokenStr = tokenStr.trim();
        // With the 7-character prefix, any trimmed token of 7 characters or fewer is rejected,
        // whether or not it starts with "Bearer ".
        if (realTokenStr.length() <= JwtConstant.TOKEN_BEARER_LENGTH) {
            throw new ServiceException("SY99999999", "invalid token:%s", tokenStr);
        }

        // The prefix match is case-sensitive; a token without it is parsed as it stands.
        if (JwtConstant.TOKEN_BEARER.equals(realTokenStr.substring(0, JwtConstant.TOKEN_BEARER_LENGTH))) {
            realTokenStr = realTokenStr.substring(JwtConstant.TOKEN_BEARER_LENGTH);
        }

        Claims claims = JwtUtil.parseJWT(PUBLIC_KEY, realTokenStr);
        // 判断过期时间设置
        if (!claims.getExpiration().after(new Date())) {
            // An expiry equal to the current instant also lands here, since after is strict.
            throw new ServiceException("SY99999999", "token expiry");
        }

        // 获取passport信息，映射到对象
        Object passportValue = claims.get("passport");
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The claim is turned into text and parsed as JSON, so it must hold a JSON string; a
            // missing claim throws NullPointerException inside the try and is rethrown as
            // ServiceException.
            return mapper.readValue(passportValue.toString(), Password.class);
        } catch (Exception e) {
            throw new ServiceException("SY99999999", "failed to read value from claims, error:%s", e);
        }
    }
}
