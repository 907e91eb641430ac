package com.alreren.eventkit.kit.config.security.model;

import java.util.Date;

/**
 * One service entry of SkmKeyValuesRequest: which service's keys of which type are asked for, and
 * by whom. The dates are written with Jackson's default, as epoch milliseconds.
 */
public class SkmServiceRequest {

	private String serviceId;

	private String keyType;

	private String systemType;

	private Date effectTime;

	private Date expireTime;

	private String operator;

	private Date requestTime;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public Date getEffectTime() {
		return effectTime;
	}

	public void setEffectTime(Date effectTime) {
		this.effectTime = effectTime;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Date getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

}
