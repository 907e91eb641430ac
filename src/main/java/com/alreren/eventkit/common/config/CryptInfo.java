package com.alreren.eventkit.common.config;

import java.util.Objects;

/**
 * RSA key pair fetched from SKM, kept on DeploymentConfig so later refreshes can decrypt without
 * calling SKM again. Both keys are the text SKM returned (PEM or bare Base64); either may be null
 * when SKM sent no matching entry.
 */
public class CryptInfo {
    private String publicKey;
    private String privateKey;

    public CryptInfo() {
    }

    public CryptInfo(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CryptInfo that = (CryptInfo) o;
        return Objects.equals(publicKey, that.publicKey) &&
                Objects.equals(privateKey, that.privateKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(publicKey, privateKey);
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * The private key is never printed, only whether one is set.
     */
    @Override
    public String toString() {
        return "CryptInfo{" +
                "publicKey='" + publicKey + '\'' +
                ", privateKey='" + (privateKey == null ? null : "******") + '\'' +
                '}';
    }
}
