/*
 * Holds the per-call settings a client request carries: addressing fields, retry and timeout
 * limits, headers, codec choices, behaviour flags and HTTP target details. Every setter except
 * setLocalCall returns this, so a whole set of options can be written as one chained expression
 * that starts from build(). Nothing here is validated or derived. Each getter returns exactly what
 * was last set, and unset fields stay null, false or 0. DefaultRequest.build fills the retry,
 * timeout, backoff, interceptor, wrapper and codec fields with DefaultValue constants, while
 * build() here fills none of them.
 */
package com.alreren.eventkit.kit.client;

import com.alreren.eventkit.kit.enums.CodecType;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestOptions {
    /**
     * Wrapper and interceptor names are kept as plain strings. DefaultRequest.build sets both from
     * DefaultValue, and nothing here checks that a name is known.
     */
    private String[] callWrappers;
    private String[] callInterceptors;

    private String topicType;

    // service/topic/uri information
    private String eventID;
    private String org;
    private String wks;
    private String env;
    private String su;
    private String version;
    private String nodeID;
    private String instanceID;

    /**
     * This is 0 when unset, and DefaultRequest.build also sets 0 through
     * DefaultValue.DEFAULT_RETRIES.
     */
    private int maxRetryTimes;
    private Duration maxWaitingTime;
    private Duration timeout;
    /**
     * DefaultBackoff returns this as the wait for every retry count above 0. DefaultRequest.build
     * leaves it null, so set it before a retry reaches DefaultBackoff.
     */
    private Duration retryWaitingTime;
    /**
     * This is either the map handed to setHeader or, if none was given, a ConcurrentHashMap
     * created on the first addKeyToHeader call. It stays null until one of those happens.
     */
    private Map<String, String> header;
    /**
     * Backoff and retry hold strategy objects, which DefaultRequest.build fills with
     * DefaultBackoff and NeverRetry instances.
     */
    private Backoff backoff;
    private Retry retry;
    private boolean localCall;
    private boolean dMQEligible;
    private boolean persistentDeliveryMode;
    private boolean deleteTransactionPropagationInformation;
    private boolean skipResponseAutoParse;
    // 禁用 macro model
    private boolean disableMacroModel;
    // mark as semi sync call
    private boolean semiSyncCall;
    // enable logging
    private boolean enableLogging;

    // http support
    private boolean httpCall;
    private String httpAddress;
    private String httpContentType;
    private String httpMethod;

    public boolean isdMQEligible() {
        return dMQEligible;
    }

    public RequestOptions setdMQEligible(boolean dMQEligible) {
        this.dMQEligible = dMQEligible;
        return this;
    }

    // encoder and decoder 编码器和解码器
    private CodecType encoder;
    private CodecType decoder;

    public boolean isPersistentDeliveryMode() {
        return persistentDeliveryMode;
    }

    public RequestOptions setPersistentDeliveryMode(boolean persistentDeliveryMode) {
        this.persistentDeliveryMode = persistentDeliveryMode;
        return this;
    }

    /**
     * The header map is created lazily, so options without headers carry no map, and a repeated
     * key overwrites its earlier value. When the map is the ConcurrentHashMap made here, a null
     * key or value throws NullPointerException. When the map came from setHeader, the entry goes
     * into that caller's map and follows its null rules.
     */
    public RequestOptions addKeyToHeader(String key, String value) {
        if (null ==  header) {
            header = new ConcurrentHashMap<>();
        }
        header.put(key, value);
        return this;
    }

    public RequestOptions setCallWrappers(String[] callWrappers) {
        this.callWrappers = callWrappers;
        return this;
    }

    public RequestOptions setEncoder(CodecType encoder) {
        this.encoder = encoder;
        return this;
    }

    public RequestOptions setDecoder(CodecType decoder) {
        this.decoder = decoder;
        return this;
    }

    public RequestOptions setTopicType(String topicType) {
        this.topicType = topicType;
        return this;
    }

    public RequestOptions setEventID(String eventID) {
        this.eventID = eventID;
        return this;
    }

    public RequestOptions setOrg(String org) {
        this.org = org;
        return this;
    }

    public RequestOptions setWks(String wks) {
        this.wks = wks;
        return this;
    }

    public RequestOptions setEnv(String env) {
        this.env = env;
        return this;
    }

    public RequestOptions setSu(String su) {
        this.su = su;
        return this;
    }

    public RequestOptions setVersion(String version) {
        this.version = version;
        return this;
    }

    public RequestOptions setNodeID(String nodeID) {
        this.nodeID = nodeID;
        return this;
    }

    public RequestOptions setInstanceID(String instanceID) {
        this.instanceID = instanceID;
        return this;
    }

    public RequestOptions setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
        return this;
    }

    public RequestOptions setMaxWaitingTime(Duration maxWaitingTime) {
        this.maxWaitingTime = maxWaitingTime;
        return this;
    }

    public RequestOptions setTimeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    public RequestOptions setRetryWaitingTime(Duration retryWaitingTime) {
        this.retryWaitingTime = retryWaitingTime;
        return this;
    }

    /**
     * This stores the given map itself, not a copy, and replaces any entries added earlier through
     * addKeyToHeader. Passing null makes the next addKeyToHeader create a fresh map.
     */
    public RequestOptions setHeader(Map<String, String> header) {
        this.header = header;
        return this;
    }

    public RequestOptions setBackoff(Backoff backoff) {
        this.backoff = backoff;
        return this;
    }

    public RequestOptions setRetry(Retry retry) {
        this.retry = retry;
        return this;
    }

    /**
     * This writes the same localCall field as setLocalCall. This setter returns this for chaining,
     * while setLocalCall returns nothing.
     */
    public RequestOptions setIsLocalCall(boolean isLocalCall) {
        this.localCall = isLocalCall;
        return this;
    }

    public RequestOptions setDeleteTransactionPropagationInformation(boolean deleteTransactionPropagationInformation) {
        this.deleteTransactionPropagationInformation = deleteTransactionPropagationInformation;
        return this;
    }

    public RequestOptions setSkipResponseAutoParse(boolean skipResponseAutoParse) {
        this.skipResponseAutoParse = skipResponseAutoParse;
        return this;
    }

    public RequestOptions setDisableMacroModel(boolean disableMacroModel) {
        this.disableMacroModel = disableMacroModel;
        return this;
    }

    public RequestOptions setSemiSyncCall(boolean semiSyncCall) {
        this.semiSyncCall = semiSyncCall;
        return this;
    }

    public RequestOptions setEnableLogging(boolean enableLogging) {
        this.enableLogging = enableLogging;
        return this;
    }

    public RequestOptions setHttpCall(boolean isHttpCall) {
        this.httpCall = isHttpCall;
        return this;
    }

    public RequestOptions setHttpAddress(String httpAddress) {
        this.httpAddress = httpAddress;
        return this;
    }

    public RequestOptions setHttpContentType(String httpContentType) {
        this.httpContentType = httpContentType;
        return this;
    }

    public RequestOptions setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public String[] getCallInterceptors() {
        return callInterceptors;
    }

    public RequestOptions setCallInterceptors(String[] callInterceptors) {
        this.callInterceptors = callInterceptors;
        return this;
    }

    public void setLocalCall(boolean localCall) {
        this.localCall = localCall;
    }

    public String[] getCallWrappers() {
        return callWrappers;
    }

    public CodecType getEncoder() {
        return encoder;
    }

    public CodecType getDecoder() {
        return decoder;
    }

    public String getTopicType() {
        return topicType;
    }

    public String getEventID() {
        return eventID;
    }

    public String getOrg() {
        return org;
    }

    public String getWks() {
        return wks;
    }

    public String getEnv() {
        return env;
    }

    public String getSu() {
        return su;
    }

    public String getVersion() {
        return version;
    }

    public String getNodeID() {
        return nodeID;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public Duration getMaxWaitingTime() {
        return maxWaitingTime;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public Duration getRetryWaitingTime() {
        return retryWaitingTime;
    }

    /**
     * The live map is returned, so changes made through it are seen by these options.
     */
    public Map<String, String> getHeader() {
        return header;
    }

    public Backoff getBackoff() {
        return backoff;
    }

    public Retry getRetry() {
        return retry;
    }

    public boolean isLocalCall() {
        return localCall;
    }

    public boolean isDeleteTransactionPropagationInformation() {
        return deleteTransactionPropagationInformation;
    }

    public boolean isSkipResponseAutoParse() {
        return skipResponseAutoParse;
    }

    public boolean isDisableMacroModel() {
        return disableMacroModel;
    }

    public boolean isSemiSyncCall() {
        return semiSyncCall;
    }

    public boolean isEnableLogging() {
        return enableLogging;
    }

    public boolean isHttpCall() {
        return httpCall;
    }

    public String getHttpAddress() {
        return httpAddress;
    }

    public String getHttpContentType() {
        return httpContentType;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * The instance comes back with no defaults filled in. Use DefaultRequest.build to get the
     * DefaultValue settings.
     */
    public static RequestOptions build() {
        return new RequestOptions();
    }
}
