package com.alreren.eventkit.kit.config.security.model;

/**
 * Asks SKM for its public key in PEM form for the given algorithm, e.g. "rsa".
 */
public class SkmPublicPemRequest {

	private String cryptoAlgorithm;

	public SkmPublicPemRequest(String cryptoAlgorithm) {
		this.cryptoAlgorithm = cryptoAlgorithm;
	}

	public String getCryptoAlgorithm() {
		return cryptoAlgorithm;
	}

	public void setCryptoAlgorithm(String cryptoAlgorithm) {
		this.cryptoAlgorithm = cryptoAlgorithm;
	}

}
