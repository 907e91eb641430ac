/*
 * Mutable holder for one public PEM string, exposed through a getter and setter.
 */
package com.alreren.eventkit.kit.config.security.model;

public class SkmPublicPemResponse {
	
	private String publicPem;

	public String getPublicPem() {
		return publicPem;
	}

	public void setPublicPem(String publicPem) {
		this.publicPem = publicPem;
	}

}
