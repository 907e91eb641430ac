/*
 * Mutable holder for one response string, read and written through getResponse and setResponse.
 */
package com.alreren.eventkit.kit.config.security.model;

public class SkmResponseCrypto {

	private String Response;

	public String getResponse() {
		return Response;
	}

	public void setResponse(String response) {
		Response = response;
	}
	
}
