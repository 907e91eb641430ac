/*
 * Settings for one downstream call: event identity and version, timeout and retry limits in
 * milliseconds, protocol and HTTP target, a response key mapping, a circuit breaker and a logging
 * switch. Equality, hashing and the string form all use the same thirteen fields and leave out
 * circuitBreaker and enableLogging. Two configs that differ only in those two therefore compare
 * equal and print alike. All other methods are plain getters and setters.
 */
package com.alreren.eventkit.common.config;

import java.util.Map;
import java.util.Objects;

public class DownStreamConfig {
  private String eventType;
  private String eventId;
  private String version;
  /**
   * Primitive ints and booleans read 0 or false until set, so an unset limit cannot be told apart
   * from an explicit zero.
   */
  private int timeoutMilliseconds;
  private int retryWaitingMilliseconds;
  private int maxWaitingTimeMilliseconds;
  private int maxRetryTimes;
  private boolean deleteTransactionPropagationInfo;
  private String protoType;
  private String httpAddress;
  private String httpMethod;
  private String httpContextType;
  /**
   * Compared by content in equals, so two distinct maps holding the same entries count as equal.
   */
  private Map<String, String> responseAutoParseKeyMapping;
  private CircuitBreakerConfig circuitBreaker;
  private boolean enableLogging;

  /**
   * The getClass test means an instance of a subclass is never equal to a plain DownStreamConfig.
   * Primitive fields are compared first with ==, and Objects.equals treats two null references as
   * equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DownStreamConfig that = (DownStreamConfig) o;
    return timeoutMilliseconds == that.timeoutMilliseconds &&
        retryWaitingMilliseconds == that.retryWaitingMilliseconds &&
        maxWaitingTimeMilliseconds == that.maxWaitingTimeMilliseconds &&
        maxRetryTimes == that.maxRetryTimes &&
        deleteTransactionPropagationInfo == that.deleteTransactionPropagationInfo &&
        Objects.equals(eventType, that.eventType) &&
        Objects.equals(eventId, that.eventId) &&
        Objects.equals(version, that.version) &&
        Objects.equals(protoType, that.protoType) &&
        Objects.equals(httpAddress, that.httpAddress) &&
        Objects.equals(httpMethod, that.httpMethod) &&
        Objects.equals(httpContextType, that.httpContextType) &&
        Objects.equals(responseAutoParseKeyMapping, that.responseAutoParseKeyMapping);
  }

  /**
   * Hashes exactly the fields equals compares, so equal objects get equal hash codes. Changing any
   * of those fields after the object is used as a hash key leaves it in the wrong bucket.
   */
  @Override
  public int hashCode() {
    return Objects.hash(eventType, eventId, version, timeoutMilliseconds, retryWaitingMilliseconds,
        maxWaitingTimeMilliseconds, maxRetryTimes, deleteTransactionPropagationInfo, protoType,
        httpAddress, httpMethod, httpContextType, responseAutoParseKeyMapping);
  }

  public CircuitBreakerConfig getCircuitBreaker() {
    return circuitBreaker;
  }

  /**
   * The breaker is stored by reference and plays no part in equals, hashCode or toString.
   */
  public void setCircuitBreaker(CircuitBreakerConfig circuitBreaker) {
    this.circuitBreaker = circuitBreaker;
  }

  public String getEventType() {
    return eventType;
  }

  public void setEventType(String eventType) {
    this.eventType = eventType;
  }

  public String getEventId() {
    return eventId;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public int getTimeoutMilliseconds() {
    return timeoutMilliseconds;
  }

  public void setTimeoutMilliseconds(int timeoutMilliseconds) {
    this.timeoutMilliseconds = timeoutMilliseconds;
  }

  public int getRetryWaitingMilliseconds() {
    return retryWaitingMilliseconds;
  }

  public void setRetryWaitingMilliseconds(int retryWaitingMilliseconds) {
    this.retryWaitingMilliseconds = retryWaitingMilliseconds;
  }

  public int getMaxWaitingTimeMilliseconds() {
    return maxWaitingTimeMilliseconds;
  }

  public void setMaxWaitingTimeMilliseconds(int maxWaitingTimeMilliseconds) {
    this.maxWaitingTimeMilliseconds = maxWaitingTimeMilliseconds;
  }

  public int getMaxRetryTimes() {
    return maxRetryTimes;
  }

  public void setMaxRetryTimes(int maxRetryTimes) {
    this.maxRetryTimes = maxRetryTimes;
  }

  public boolean isDeleteTransactionPropagationInfo() {
    return deleteTransactionPropagationInfo;
  }

  public void setDeleteTransactionPropagationInfo(boolean deleteTransactionPropagationInfo) {
    this.deleteTransactionPropagationInfo = deleteTransactionPropagationInfo;
  }

  public String getProtoType() {
    return protoType;
  }

  public void setProtoType(String protoType) {
    this.protoType = protoType;
  }

  public String getHttpAddress() {
    return httpAddress;
  }

  public void setHttpAddress(String httpAddress) {
    this.httpAddress = httpAddress;
  }

  public String getHttpMethod() {
    return httpMethod;
  }

  public void setHttpMethod(String httpMethod) {
    this.httpMethod = httpMethod;
  }

  public String getHttpContextType() {
    return httpContextType;
  }

  public void setHttpContextType(String httpContextType) {
    this.httpContextType = httpContextType;
  }

  public Map<String, String> getResponseAutoParseKeyMapping() {
    return responseAutoParseKeyMapping;
  }

  public void setResponseAutoParseKeyMapping(Map<String, String> responseAutoParseKeyMapping) {
    this.responseAutoParseKeyMapping = responseAutoParseKeyMapping;
  }

  /**
   * Like the circuit breaker, this flag is left out of equals, hashCode and toString.
   */
  public void setEnableLogging(boolean enableLogging) {
    this.enableLogging = enableLogging;
  }

  public boolean isEnableLogging() {
    return enableLogging;
  }

  /**
   * String fields are wrapped in single quotes, so a null one prints as 'null'; the map prints
   * through its own toString.
   */
  @Override
  public String toString() {
    return "DownStreamConfig{" +
        "eventType='" + eventType + '\'' +
        ", eventId='" + eventId + '\'' +
        ", version='" + version + '\'' +
        ", timeoutMilliseconds=" + timeoutMilliseconds +
        ", retryWaitingMilliseconds=" + retryWaitingMilliseconds +
        ", maxWaitingTimeMilliseconds=" + maxWaitingTimeMilliseconds +
        ", maxRetryTimes=" + maxRetryTimes +
        ", deleteTransactionPropagationInfo=" + deleteTransactionPropagationInfo +
        ", protoType='" + protoType + '\'' +
        ", httpAddress='" + httpAddress + '\'' +
        ", httpMethod='" + httpMethod + '\'' +
        ", httpContextType='" + httpContextType + '\'' +
        ", responseAutoParseKeyMapping=" + responseAutoParseKeyMapping +
        '}';
  }
}
