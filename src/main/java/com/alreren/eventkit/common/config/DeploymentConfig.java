/*
 * Mutable holder for deployment settings: a secure-mode switch, topic names paired with versions,
 * retry and timing limits in milliseconds, and crypto key settings. It has only getters and
 * setters, so it neither defaults nor validates any value it stores.
 */
package com.alreren.eventkit.common.config;

import java.util.Set;

public class DeploymentConfig {
  /**
   * A primitive, so it reads false until set.
   */
  private boolean enableSecure;
  private String getSKMPubKeyTopic;
  private String getSKMPubKeyTopicVersion;
  private String getServicesKeysTopic;
  private String getServicesKeysTopicVersion;
  /**
   * These four limits are Integer wrappers, so each stays null until set; unboxing a null one into
   * an int throws NullPointerException.
   */
  private Integer maxRetryTimes;
  private Integer requestTimeoutMilliseconds;
  private Integer maxWaitingMilliseconds;
  private Integer retryWaitingMilliseconds;
  private String cryptoKeyType;
  private String cryptoServiceKey;
  /**
   * The setter keeps the caller's Set reference and the getter hands that same reference back, so
   * a change made through either one is seen here.
   */
  private Set<String> cryptoKeyPath;
  private CryptInfo cryptInfo;

  /**
   * Accessor names carry a doubled get because the property names themselves begin with get; they
   * follow the JavaBean getX and setX pattern for those properties.
   */
  public String getGetServicesKeysTopicVersion() {
    return getServicesKeysTopicVersion;
  }

  public void setGetServicesKeysTopicVersion(String getServicesKeysTopicVersion) {
    this.getServicesKeysTopicVersion = getServicesKeysTopicVersion;
  }

  public String getGetSKMPubKeyTopicVersion() {
    return getSKMPubKeyTopicVersion;
  }

  public void setGetSKMPubKeyTopicVersion(String getSKMPubKeyTopicVersion) {
    this.getSKMPubKeyTopicVersion = getSKMPubKeyTopicVersion;
  }

  public CryptInfo getCryptInfo() {
    return cryptInfo;
  }
  public void setCryptInfo(CryptInfo cryptInfo) {
    this.cryptInfo = cryptInfo;
  }

  /**
   * The boolean property is read through the is prefix, as JavaBean naming expects for a primitive
   * boolean.
   */
  public boolean isEnableSecure() {
    return enableSecure;
  }

  public void setEnableSecure(boolean enableSecure) {
    this.enableSecure = enableSecure;
  }

  public String getGetSKMPubKeyTopic() {
    return getSKMPubKeyTopic;
  }

  public void setGetSKMPubKeyTopic(String getSKMPubKeyTopic) {
    this.getSKMPubKeyTopic = getSKMPubKeyTopic;
  }

  public String getGetServicesKeysTopic() {
    return getServicesKeysTopic;
  }

  public void setGetServicesKeysTopic(String getServicesKeysTopic) {
    this.getServicesKeysTopic = getServicesKeysTopic;
  }

  public Integer getMaxRetryTimes() {
    return maxRetryTimes;
  }

  public void setMaxRetryTimes(Integer maxRetryTimes) {
    this.maxRetryTimes = maxRetryTimes;
  }

  public Integer getRequestTimeoutMilliseconds() {
    return requestTimeoutMilliseconds;
  }

  public void setRequestTimeoutMilliseconds(Integer requestTimeoutMilliseconds) {
    this.requestTimeoutMilliseconds = requestTimeoutMilliseconds;
  }

  public Integer getMaxWaitingMilliseconds() {
    return maxWaitingMilliseconds;
  }

  public void setMaxWaitingMilliseconds(Integer maxWaitingMilliseconds) {
    this.maxWaitingMilliseconds = maxWaitingMilliseconds;
  }

  public Integer getRetryWaitingMilliseconds() {
    return retryWaitingMilliseconds;
  }

  public void setRetryWaitingMilliseconds(Integer retryWaitingMilliseconds) {
    this.retryWaitingMilliseconds = retryWaitingMilliseconds;
  }

  public String getCryptoKeyType() {
    return cryptoKeyType;
  }

  public void setCryptoKeyType(String cryptoKeyType) {
    this.cryptoKeyType = cryptoKeyType;
  }

  public String getCryptoServiceKey() {
    return cryptoServiceKey;
  }

  public void setCryptoServiceKey(String cryptoServiceKey) {
    this.cryptoServiceKey = cryptoServiceKey;
  }

  public Set<String> getCryptoKeyPath() {
    return cryptoKeyPath;
  }

  public void setCryptoKeyPath(Set<String> cryptoKeyPath) {
    this.cryptoKeyPath = cryptoKeyPath;
  }
}
