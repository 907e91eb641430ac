package com.alreren.eventkit.kit.config.security.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One key: keyType is the requested type plus "-PUB" or "-PRI", keyValue the key text. Fields not
 * listed here are ignored when parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkmKey {

	private String keyType;

	private String keyValue;

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}

}
