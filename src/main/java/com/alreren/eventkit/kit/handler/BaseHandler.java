/*
 * Gives request handlers a common base: it checks a request against its Bean Validation
 * constraints, reads and edits the headers, topic attributes and discard flag held on the context
 * returned by HandlerContext.getContext(), and passes remote calls and replies straight through to
 * the injected RemoteCall. Each accessor fetches that context anew on every call rather than
 * caching it, so the values seen depend on which context is current at that moment. Reads give
 * null or false when a header map, the topic map or the key is null, while addResponseHeader
 * creates the response map on first use.
 */
package com.alreren.eventkit.kit.handler;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.client.Request;
import com.alreren.eventkit.kit.client.Response;
import com.alreren.eventkit.kit.client.ResponseMeta;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.handler.call.RemoteCall;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class BaseHandler implements HandlerInterface {
    /**
     * Set by Spring injection; every call and reply method below delegates to it, so they need a
     * handler created by Spring for this field to be set.
     */
    @Autowired
    private RemoteCall remoteCallInc;

    /**
     * Does nothing by default; subclasses can override it to run work before the request is
     * handled.
     */
    @Override
    public void preHandle(HandlerContext handlerContext, Object request) {
    }

    /**
     * Unlike the accessors below, this uses the context passed in, which decides whether messages
     * are combined.
     */
    @Override
    public void validation(HandlerContext handlerContext, Object request) {
        // A null request skips validation and never throws.
        if (null == request) {
            return;
        }
        // Builds the default Bean Validation factory on each call and checks every constraint
        // declared on the request's class.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Object>> violations = validator.validate(request);
        String errorString = "";
        if (violations.size() > 0) {
            // Either report only the first violation or join all of them, as configured on the context
            for (ConstraintViolation<Object> violation : violations) {
                if (!handlerContext.isValidationFailedCombineErrors()) {
                    errorString = violation.getMessage();
                    break;
                }
                // With combining on and messages "a" and "b", the loop builds "a, b, " and the
                // trim below leaves "a, b"; message order follows the set's iteration order.
                errorString = errorString + violation.getMessage() + ", ";
            }
            // Strips the trailing separator left by the combining loop; a single message is
            // trimmed only if it itself ends in ", ".
            if (errorString.endsWith(", ")) {
                errorString = errorString.substring(0, errorString.length() - 2);
            }
            // Any violation ends validation with this code and the built message, so a request
            // yields at most one exception.
            throw new ServiceException("SY99999983", errorString);
        }
    }

    /**
     * Returns whatever map the context holds; the lookup methods below treat it as possibly null.
     */
    public Map<String, String> getRequestHeader() {
        HandlerContext handlerContext = HandlerContext.getContext();
        return handlerContext.getRequestHeader();
    }

    public Map<String, String> getResponseHeader() {
        HandlerContext handlerContext = HandlerContext.getContext();
        return handlerContext.getResponseHeader();
    }

    /**
     * Reads the flag that discardResponse sets on the current context.
     */
    @Override
    public boolean isDiscardResponse() {
        HandlerContext handlerContext = HandlerContext.getContext();
        return handlerContext.isDiscardResponseFlag();
    }

    /**
     * Only null is rejected here; an empty key or value is stored.
     */
    public void addResponseHeader(String key, String value) {
        if (null == key || null == value) {
            throw new ServiceException("SY99999999", "Key[%s] or Value[%s] cannot be empty, please check!", key, value);
        }
        HandlerContext handlerContext = HandlerContext.getContext();
        // Creates a ConcurrentHashMap on first use so later puts share it; a map already present,
        // of any type, is kept.
        if (null == handlerContext.getResponseHeader()) {
            handlerContext.setResponseHeader(new ConcurrentHashMap<>());
        }
        handlerContext.getResponseHeader().put(key, value);
    }

    /**
     * Nothing in this class clears the flag once it is set.
     */
    public void discardResponse() {
        HandlerContext handlerContext = HandlerContext.getContext();
        handlerContext.setDiscardResponseFlag(true);
    }

    public Map<String, String> getTopicAttributes() {
        HandlerContext handlerContext = HandlerContext.getContext();
        return handlerContext.getTopicAttributes();
    }

    public String getMsgTopicType() {
        // Each of these getters reads one fixed key from the topic attribute map, here "type", and
        // gives null if the map or key is absent; the map is fetched from the context twice per
        // call.
        return null == getTopicAttributes() ? null : getTopicAttributes().get("type");
    }

    public String getMsgTopicId() {
        return null == getTopicAttributes() ? null : getTopicAttributes().get("id");
    }

    public String getSourceOrg() {
        return null == getTopicAttributes() ? null : getTopicAttributes().get("srcOrg");
    }

    public String getSourceWks() {
        return null == getTopicAttributes() ? null : getTopicAttributes().get("srcWks");
    }

    public String getSourceEnv() {
        return null == getTopicAttributes() ? null : getTopicAttributes().get("srcEnv");
    }

    public String getSourceAz() {
        return null == getTopicAttributes() ? null : getTopicAttributes().get("srcAz");
    }

    public String getSourceServiceId() {
        return null == getTopicAttributes() ? null : getTopicAttributes().get("srcSvrId");
    }

    public String getSourceSu() {
        return null == getTopicAttributes() ? null : getTopicAttributes().get("srcSu");
    }

    public String getSourceNodeId() {
        return null == getTopicAttributes() ? null : getTopicAttributes().get("srcNodeId");
    }

    public String getSourceInstanceId() {
        return null == getTopicAttributes() ? null : getTopicAttributes().get("srcInsId");
    }

    /**
     * Gives the raw body bytes held on the current context.
     */
    public byte[] RequestBody() {
        HandlerContext handlerContext = HandlerContext.getContext();
        return handlerContext.getRequestBody();
    }

    public String getRequestHeaderValWithKey(String key) {
        HandlerContext handlerContext = HandlerContext.getContext();
        return (null != handlerContext.getRequestHeader() && null != key) ? handlerContext.getRequestHeader().get(key) : null;
    }

    /**
     * Falls back to key2 only when key1's value is null, empty or whitespace-only
     * (StringUtils.hasText): key1 mapped to " " and key2 to "x" gives "x". A null key2 makes it
     * return null even when key1 has a value.
     */
    public String getRequestHeaderValWithKeyEither(String key1, String key2) {
        HandlerContext handlerContext = HandlerContext.getContext();
        if (null == handlerContext.getRequestHeader() || null == key1 || null == key2) {
            return null;
        }
        String v1 = handlerContext.getRequestHeader().get(key1);
        if (!StringUtils.hasText(v1)) {
            return handlerContext.getRequestHeader().get(key2);
        }
        return v1;
    }

    /**
     * Scans every key in turn; if several keys differ only in case, the first met in iteration
     * order wins.
     */
    public String getRequestHeaderValWithKeyIgnoreCase(String key) {
        HandlerContext handlerContext = HandlerContext.getContext();
        if (null == handlerContext.getRequestHeader() || null == key) {
            return null;
        }
        for (String k : handlerContext.getRequestHeader().keySet()) {
            if (key.equalsIgnoreCase(k)) {
                return handlerContext.getRequestHeader().get(k);
            }
        }
        return null;
    }

    /**
     * Does nothing when the map or key is null.
     */
    public void deleteRequestHeader(String key) {
        HandlerContext handlerContext = HandlerContext.getContext();
        if (null == handlerContext.getRequestHeader() || null == key) {
            return;
        }
        handlerContext.getRequestHeader().remove(key);
    }

    /**
     * Exact-case check; use the IgnoreCase variant below for case-insensitive matching.
     */
    public boolean isRequestHeaderExistsKey(String key) {
        HandlerContext handlerContext = HandlerContext.getContext();
        return null != handlerContext.getRequestHeader() && null != key && handlerContext.getRequestHeader().containsKey(key);
    }

    public boolean isRequestHeaderExistsKeyIgnoreCase(String key) {
        HandlerContext handlerContext = HandlerContext.getContext();
        if (null == handlerContext.getRequestHeader() || null == key) {
            return false;
        }
        for (String k : handlerContext.getRequestHeader().keySet()) {
            if (key.equalsIgnoreCase(k)) {
                return true;
            }
        }
        return false;
    }

    public String getResponseHeaderValWithKey(String key) {
        HandlerContext handlerContext = HandlerContext.getContext();
        return (null != handlerContext.getResponseHeader() && null != key) ? handlerContext.getResponseHeader().get(key) : null;
    }

    /**
     * Same linear case-insensitive scan as for request headers, over the response map.
     */
    public String getResponseHeaderValWithKeyIgnoreCase(String key) {
        HandlerContext handlerContext = HandlerContext.getContext();
        if (null == handlerContext.getResponseHeader() || null == key) {
            return null;
        }
        for (String k : handlerContext.getResponseHeader().keySet()) {
            if (key.equalsIgnoreCase(k)) {
                return handlerContext.getResponseHeader().get(k);
            }
        }
        return null;
    }

    /**
     * Same fallback rule as getRequestHeaderValWithKeyEither, applied to response headers.
     */
    public String getResponseHeaderValWithKeyEither(String key1, String key2) {
        HandlerContext handlerContext = HandlerContext.getContext();
        if (null == handlerContext.getResponseHeader() || null == key1 || null == key2) {
            return null;
        }
        String v1 = handlerContext.getResponseHeader().get(key1);
        if (!StringUtils.hasText(v1)) {
            return handlerContext.getResponseHeader().get(key2);
        }
        return v1;
    }

    /**
     * Does nothing when the map or key is null.
     */
    public void deleteResponseHeader(String key) {
        HandlerContext handlerContext = HandlerContext.getContext();
        if (null == handlerContext.getResponseHeader() || null == key) {
            return;
        }
        handlerContext.getResponseHeader().remove(key);
    }

    /**
     * The syncCalls, syncCallw and syncCall groups differ only in how the target is named: by the
     * request alone, by element type, element ID and service key, or by destination and service
     * key. Each passes its arguments unchanged to RemoteCall; the sync and semi-sync forms return
     * a ResponseMeta, the async forms return nothing.
     */
    protected <T> ResponseMeta<T> syncCalls(Request request, Class<T> responseClass) {
        return remoteCallInc.syncCalls(request, responseClass);
    }

    protected void asyncCalls(Request request) {
        remoteCallInc.asyncCalls(request);
    }

    protected <T> ResponseMeta<T> semiSyncCalls(Request request, Class<T> responseClass) {
        return remoteCallInc.semiSyncCalls(request, responseClass);
    }

    protected <T> ResponseMeta<T> syncCallw(String elementType, String elementID, String serviceKey, Request request, Class<T> responseClass) {
        return remoteCallInc.syncCallw(elementType, elementID, serviceKey, request, responseClass);
    }

    protected void asyncCallw(String elementType, String elementID, String serviceKey, Request request) {
        remoteCallInc.asyncCallw(elementType, elementID, serviceKey, request);
    }

    protected <T> ResponseMeta<T> semiSyncCallw(String elementType, String elementID, String serviceKey, Request request, Class<T> responseClass) {
        return remoteCallInc.semiSyncCallw(elementType, elementID, serviceKey, request, responseClass);
    }

    protected <T> ResponseMeta<T> syncCall(String dstSU, String serviceKey, Request request, Class<T> responseClass) {
        return remoteCallInc.syncCall(dstSU, serviceKey, request, responseClass);
    }

    protected void asyncCall(String dstSU, String serviceKey, Request request) {
        remoteCallInc.asyncCall(dstSU, serviceKey, request);
    }

    protected <T> ResponseMeta<T> semiSyncCall(String dstSU, String serviceKey, Request request, Class<T> responseClass) {
        return remoteCallInc.semiSyncCall(dstSU, serviceKey, request, responseClass);
    }

    /**
     * Hands the response to RemoteCall to send back to the caller.
     */
    protected void replyTo(Response response) {
        remoteCallInc.replyTo(response);
    }
}
