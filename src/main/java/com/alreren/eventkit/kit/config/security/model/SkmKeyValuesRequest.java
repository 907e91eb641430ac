/*
 * Mutable holder for a list of SkmServiceRequest entries, read and replaced through one getter and
 * setter.
 */
package com.alreren.eventkit.kit.config.security.model;

import java.util.List;

public class SkmKeyValuesRequest {
	
	private List<SkmServiceRequest> services;

	public List<SkmServiceRequest> getServices() {
		return services;
	}

	public void setServices(List<SkmServiceRequest> services) {
		this.services = services;
	}

}
