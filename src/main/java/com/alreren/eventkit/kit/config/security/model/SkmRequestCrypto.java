package com.alreren.eventkit.kit.config.security.model;

/**
 * Encrypted request envelope: request is Base64 of the AES-encrypted request JSON, key is Base64
 * of the AES key encrypted with SKM's public key, and cryptoAlgorithm names that key algorithm.
 */
public class SkmRequestCrypto {

	private String request;

	private String key;

	private String cryptoAlgorithm;

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCryptoAlgorithm() {
		return cryptoAlgorithm;
	}

	public void setCryptoAlgorithm(String cryptoAlgorithm) {
		this.cryptoAlgorithm = cryptoAlgorithm;
	}

}
