package com.alreren.eventkit.kit.config.security.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Decrypted SKM key response: total counts the entries of result, one per requested service.
 * Fields not listed here are ignored when parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkmKeysResponse {

	private int total;

	private List<SkmKeyResult> result;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<SkmKeyResult> getResult() {
		return result;
	}

	public void setResult(List<SkmKeyResult> result) {
		this.result = result;
	}

}
