package com.alreren.eventkit.kit.config.security.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Keys found for one service. Fields not listed here are ignored when parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkmKeyResult {

	private List<SkmKey> result;

	public List<SkmKey> getResult() {
		return result;
	}

	public void setResult(List<SkmKey> result) {
		this.result = result;
	}

}
