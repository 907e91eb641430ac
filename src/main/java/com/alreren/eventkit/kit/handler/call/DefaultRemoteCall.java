/*
 * Routes outgoing requests to downstream services and sends replies to semi-sync calls, handing
 * every send to the injected Client. The keyed entry points (callw, call and their async and
 * semi-sync forms) look up a DownStreamConfig by service key. They copy its transport, addressing,
 * version and logging settings onto the request's RequestOptions, then pass the request to
 * syncCalls or asyncCalls. Those two remove the "_currentSu" header before sending, and syncCalls
 * may turn a matched non-HTTP event into a local call. Each keyed path also writes the response
 * key mapping into the HandlerContext before sending.
 */
package com.alreren.eventkit.kit.handler.call;

import com.alreren.eventkit.common.config.DownStreamConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.client.Client;
import com.alreren.eventkit.kit.client.Request;
import com.alreren.eventkit.kit.client.RequestOptions;
import com.alreren.eventkit.kit.client.Response;
import com.alreren.eventkit.kit.client.ResponseMeta;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.server.mapping.EventServiceMapping;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class DefaultRemoteCall implements RemoteCall {

    private static final Logger logger = LoggerFactory.getLogger(DefaultRemoteCall.class);

    /**
     * Does the actual sync, async and semi-sync reply sends; this class only prepares
     * RequestOptions before handing off.
     */
    private final Client client;

    /**
     * Supplies the downStream map keyed by service key. It is read on every keyed call, so a null
     * map or an unknown key fails that call with ServiceException rather than at construction.
     */
    private final ServiceConfigsProperties serviceConfigsProperties;


    public DefaultRemoteCall(final Client client, final ServiceConfigsProperties serviceConfigsProperties) {
        this.client = client;
        this.serviceConfigsProperties = serviceConfigsProperties;
    }

    /**
     * Tries the exact key first, then its lower-case form. A key "OrderQuery" finds an entry
     * stored as "orderquery", but an entry stored with capitals is found only by the exact
     * spelling. Returns null when neither matches; callers turn that into a ServiceException.
     */
    private DownStreamConfig getDownstreamServiceConfig(Map<String, DownStreamConfig> downStreamConfigs, String serviceKey) {
        DownStreamConfig downStreamConfig = downStreamConfigs.get(serviceKey);
        if (null == downStreamConfig) {
            // try to use lower case
            return downStreamConfigs.get(serviceKey.toLowerCase());
        } else {
            return downStreamConfig;
        }
    }

    /**
     * Final send path for the sync and semi-sync variants. It reads the request options without a
     * null check, so the keyed callers validate the request before delegating here.
     */
    @Override
    public <T> ResponseMeta<T> syncCalls(Request request, Class<T> responseClass) {

        // The skip flag goes into the thread's HandlerContext rather than the request, and is
        // cleared again when this call returns.
        HandlerContext handlerContext=HandlerContext.getContext();
        // Set and clear both test the same option, so the flag is only touched for requests that
        // asked to skip response auto-parsing.
        if (request.requestOptions().isSkipResponseAutoParse()) {
            handlerContext.setSkipResponseAutoParseKeyMapping(true);
        }

        // Remote to local if possible
        if (!request.requestOptions().isDisableMacroModel() && !request.requestOptions().isHttpCall() && EventServiceMapping.isMatched(request.requestOptions().getEventID())) {
            request.requestOptions().setLocalCall(true);
        }

        // Removes "_currentSu" from the header before sending; nothing happens when the options or
        // the header are null.
        deleteCurrentSU(request);

        // try/finally resets the skip flag even when client.syncCall throws.
        try {
            return client.syncCall(request, responseClass);
        } finally {
            if (request.requestOptions().isSkipResponseAutoParse()) {
                handlerContext.setSkipResponseAutoParseKeyMapping(false);
            }
        }
    }

    @Override
    public void asyncCalls(Request request) {
        // Only the header removal is shared with syncCalls; there is no local-call switch or
        // context flag, and the request goes straight to client.asyncCall.
        deleteCurrentSU(request);
        client.asyncCall(request);
    }

    /**
     * Element-addressed synchronous call: validates the input, resolves the downstream config,
     * fills RequestOptions and then sends through syncCalls.
     */
    @Override
    public <T> ResponseMeta<T> syncCallw(String elementType, String elementID, String serviceKey, Request request, Class<T> responseClass) {

        // Checks run in order: request, then the config map, then the service key. Each failure
        // throws ServiceException with code "SY99999999".
        if (null == request || null == request.requestOptions()) {
            throw new ServiceException("SY99999999", "Failed to sync-callw, invalid request:%s", request);
        }

        if (serviceConfigsProperties.getDownStream() == null) {
            throw new ServiceException("SY99999999", "The downstream service config is null, cannot do async call");
        }

        DownStreamConfig downStreamConfig = getDownstreamServiceConfig(serviceConfigsProperties.getDownStream(), serviceKey);

        if (null == downStreamConfig) {
            throw new ServiceException("SY99999999", "Cannot found downstream service config with service key:[%s], please check", serviceKey);
        }

        Map<String, String> responseAutoParseKeyMapping;
        // A non-empty mapping on the downstream config wins. A null or empty one keeps whatever
        // mapping the HandlerContext already holds, which is written back unchanged.
        if (null != downStreamConfig.getResponseAutoParseKeyMapping() && !downStreamConfig.getResponseAutoParseKeyMapping().isEmpty()) {
            responseAutoParseKeyMapping = downStreamConfig.getResponseAutoParseKeyMapping();
        } else {
            responseAutoParseKeyMapping=HandlerContext.getContext().getResponseAutoParseKeyMapping();
        }

        HandlerContext handlerContext=HandlerContext.getContext();
        handlerContext.setResponseAutoParseKeyMapping(responseAutoParseKeyMapping);

        if (logger.isDebugEnabled()) {
            logger.debug("Do sync-callw, service key=[{}], service config=[{}]", serviceKey, downStreamConfig);
        }

        RequestOptions requestOptions = request.requestOptions();
        // The protocol comparison ignores case, so "HTTP" also takes the HTTP branch. Any other
        // value, including null, takes the event branch, which adds the element type and ID as
        // header keys.
        if ("http".equalsIgnoreCase(downStreamConfig.getProtoType())) {
            requestOptions.setHttpCall(true)
                    .setHttpAddress(downStreamConfig.getHttpAddress())
                    .setHttpMethod(downStreamConfig.getHttpMethod())
                    .setHttpContentType(downStreamConfig.getHttpContextType());
        } else {
            requestOptions.setTopicType(downStreamConfig.getEventType())
                    .addKeyToHeader("_GLS_ELEMENT_TYPE", elementType)
                    .addKeyToHeader("_GLS_ELEMENT_ID", elementID)
                    .setEventID(downStreamConfig.getEventId());
        }

        // Applied on both branches; the max-waiting and retry-waiting values are converted from
        // milliseconds.
        requestOptions.setMaxWaitingTime(Duration.ofMillis(downStreamConfig.getMaxWaitingTimeMilliseconds()))
                .setRetryWaitingTime(Duration.ofMillis(downStreamConfig.getRetryWaitingMilliseconds()))
                .setVersion(downStreamConfig.getVersion())
                .setDeleteTransactionPropagationInformation(downStreamConfig.isDeleteTransactionPropagationInfo())
                .setEnableLogging(downStreamConfig.isEnableLogging());

        // priority downstream time out
        int timeout = downStreamConfig.getTimeoutMilliseconds();
        // A positive configured timeout always wins. Otherwise the remaining upstream budget is
        // used: with to3 = 3000 and 1200 ms elapsed since st, the timeout becomes 3000 − 1200 =
        // 1800 ms.
        if (timeout > 0) {
            requestOptions.setTimeout(Duration.ofMillis(timeout));
        } else {
            // priority upstream deadline - duration
            LocalDateTime st = handlerContext.getSt();
            int to3 = handlerContext.getTo3();
            // If st is null, to3 is not positive, or less than one whole millisecond remains (for
            // example 3000 ms already elapsed with to3 = 3000), no timeout is set and the request
            // keeps whatever it already had.
            if (st != null && to3 > 0) {
                LocalDateTime currentTime = LocalDateTime.now();
                Duration tc = Duration.between(st, currentTime);
                Duration to = Duration.ofMillis(to3).minus(tc);
                if (to.toMillis() > 0) {
                    requestOptions.setTimeout(to);
                }
            }
        }
        // The options are complete at this point, so the local-call check in syncCalls sees the
        // configured event ID and HTTP flag.
        return syncCalls(request, responseClass);
    }

    /**
     * Async counterpart of syncCallw, with the same lookup, mapping and protocol setup. It applies
     * no timeout, max-waiting or retry settings.
     */
    @Override
    public void asyncCallw(String elementType, String elementID, String serviceKey, Request request) {
        if (null == request || null == request.requestOptions()) {
            throw new ServiceException("SY99999999", "Failed to async-callw, invalid request:%s", request);
        }

        if (null == serviceConfigsProperties.getDownStream()) {
            throw new ServiceException("SY99999999", "The downstream service config is null, cannot do async call");
        }

        DownStreamConfig downStreamConfig = getDownstreamServiceConfig(serviceConfigsProperties.getDownStream(), serviceKey);

        if (null == downStreamConfig) {
            throw new ServiceException("SY99999999", "Cannot found downstream service config with service key:[%s], please check", serviceKey);
        }

        Map<String, String> responseAutoParseKeyMapping;

        if (null != downStreamConfig.getResponseAutoParseKeyMapping() && !downStreamConfig.getResponseAutoParseKeyMapping().isEmpty()) {
            responseAutoParseKeyMapping = downStreamConfig.getResponseAutoParseKeyMapping();
        } else {
            responseAutoParseKeyMapping=HandlerContext.getContext().getResponseAutoParseKeyMapping();
        }
        HandlerContext handlerContext=HandlerContext.getContext();
        handlerContext.setResponseAutoParseKeyMapping(responseAutoParseKeyMapping);

        if (logger.isDebugEnabled()) {
            logger.debug("Do async-callw, service key=[{}], service config=[{}]", serviceKey, downStreamConfig);
        }

        RequestOptions requestOptions = request.requestOptions();
        if ("http".equalsIgnoreCase(downStreamConfig.getProtoType())) {
            requestOptions.setHttpCall(true)
                    .setHttpAddress(downStreamConfig.getHttpAddress())
                    .setHttpMethod(downStreamConfig.getHttpMethod())
                    .setHttpContentType(downStreamConfig.getHttpContextType());
        } else {
            requestOptions.setTopicType(downStreamConfig.getEventType())
                    .addKeyToHeader("_GLS_ELEMENT_TYPE", elementType)
                    .addKeyToHeader("_GLS_ELEMENT_ID", elementID)
                    .setEventID(downStreamConfig.getEventId());
        }
        // Only version, transaction-propagation deletion and logging are copied here.
        requestOptions
                .setVersion(downStreamConfig.getVersion())
                .setDeleteTransactionPropagationInformation(downStreamConfig.isDeleteTransactionPropagationInfo())
                .setEnableLogging(downStreamConfig.isEnableLogging());

        asyncCalls(request);
    }

    /**
     * Works like syncCallw, but the event branch addresses a destination through setSu(dstSU)
     * instead of element headers; on the HTTP branch dstSU is not used.
     */
    @Override
    public <T> ResponseMeta<T> syncCall(String dstSU, String serviceKey, Request request, Class<T> responseClass) {
        if (null == request || null == request.requestOptions()) {
            throw new ServiceException("SY99999999", "Failed to sync-call, invalid request:%s", request);
        }

        if (null == serviceConfigsProperties.getDownStream()) {
            throw new ServiceException("SY99999999", "The downstream service config is null, cannot do async call");
        }

        DownStreamConfig downStreamConfig = getDownstreamServiceConfig(serviceConfigsProperties.getDownStream(), serviceKey);
        if (null == downStreamConfig) {
            throw new ServiceException("SY99999999", "Cannot found downstream service config with service key:[%s], please check", serviceKey);
        }

        Map<String, String> responseAutoParseKeyMapping;
        if (null != downStreamConfig.getResponseAutoParseKeyMapping() && !downStreamConfig.getResponseAutoParseKeyMapping().isEmpty()) {
            responseAutoParseKeyMapping = downStreamConfig.getResponseAutoParseKeyMapping();
        } else {
            responseAutoParseKeyMapping=HandlerContext.getContext().getResponseAutoParseKeyMapping();
        }
        HandlerContext handlerContext=HandlerContext.getContext();
        handlerContext.setResponseAutoParseKeyMapping(responseAutoParseKeyMapping);

        if (logger.isDebugEnabled()) {
            logger.debug("Do sync-call, service key=[{}], service config=[{}]", serviceKey, downStreamConfig);
        }

        RequestOptions requestOptions = request.requestOptions();
        if ("http".equalsIgnoreCase(downStreamConfig.getProtoType())) {
            requestOptions.setHttpCall(true)
                    .setHttpAddress(downStreamConfig.getHttpAddress())
                    .setHttpMethod(downStreamConfig.getHttpMethod())
                    .setHttpContentType(downStreamConfig.getHttpContextType());
        } else {
            // No element type or ID headers are added on this path.
            requestOptions.setTopicType(downStreamConfig.getEventType())
                    .setSu(dstSU)
                    .setEventID(downStreamConfig.getEventId());
        }

        requestOptions.setMaxWaitingTime(Duration.ofMillis(downStreamConfig.getMaxWaitingTimeMilliseconds()))
                .setRetryWaitingTime(Duration.ofMillis(downStreamConfig.getRetryWaitingMilliseconds()))
                .setVersion(downStreamConfig.getVersion())
                .setDeleteTransactionPropagationInformation(downStreamConfig.isDeleteTransactionPropagationInfo())
                .setEnableLogging(downStreamConfig.isEnableLogging());

        // priority downstream time out
        int timeout = downStreamConfig.getTimeoutMilliseconds();
        if (timeout > 0) {
            requestOptions.setTimeout(Duration.ofMillis(timeout));
        } else {
            // priority upstream deadline - duration
            LocalDateTime st = handlerContext.getSt();
            int to3 = handlerContext.getTo3();
            if (st != null && to3 > 0) {
                LocalDateTime currentTime = LocalDateTime.now();
                Duration tc = Duration.between(st, currentTime);
                Duration to = Duration.ofMillis(to3).minus(tc);
                if (to.toMillis() > 0) {
                    requestOptions.setTimeout(to);
                }
            }
        }

        return syncCalls(request, responseClass);
    }

    /**
     * Async form of syncCall: sets only the version, transaction and logging options, then hands
     * off to asyncCalls.
     */
    @Override
    public void asyncCall(String dstSU, String serviceKey, Request request) {
        if (null == request || null == request.requestOptions()) {
            throw new ServiceException("SY99999999", "Failed to async-call, invalid request:%s", request);
        }
        if (null == serviceConfigsProperties.getDownStream()) {
            throw new ServiceException("SY99999999", "The downstream service config is null, cannot do async call");
        }

        DownStreamConfig downStreamConfig = getDownstreamServiceConfig(serviceConfigsProperties.getDownStream(), serviceKey);
        if (null == downStreamConfig) {
            throw new ServiceException("SY99999999", "Cannot found downstream service config with service key:[%s], please check", serviceKey);
        }

        Map<String, String> responseAutoParseKeyMapping;
        if (null != downStreamConfig.getResponseAutoParseKeyMapping() && !downStreamConfig.getResponseAutoParseKeyMapping().isEmpty()) {
            responseAutoParseKeyMapping = downStreamConfig.getResponseAutoParseKeyMapping();
        } else {
            responseAutoParseKeyMapping=HandlerContext.getContext().getResponseAutoParseKeyMapping();
        }
        HandlerContext handlerContext=HandlerContext.getContext();
        handlerContext.setResponseAutoParseKeyMapping(responseAutoParseKeyMapping);

        if (logger.isDebugEnabled()) {
            logger.debug("Do async-call, service key=[{}], service config=[{}]", serviceKey, downStreamConfig);
        }

        RequestOptions requestOptions = request.requestOptions();
        if ("http".equalsIgnoreCase(downStreamConfig.getProtoType())) {
            requestOptions.setHttpCall(true)
                    .setHttpAddress(downStreamConfig.getHttpAddress())
                    .setHttpMethod(downStreamConfig.getHttpMethod())
                    .setHttpContentType(downStreamConfig.getHttpContextType());
        } else {
            requestOptions.setTopicType(downStreamConfig.getEventType())
                    .setSu(dstSU)
                    .setEventID(downStreamConfig.getEventId());
        }
        requestOptions
                .setVersion(downStreamConfig.getVersion())
                .setDeleteTransactionPropagationInformation(downStreamConfig.isDeleteTransactionPropagationInfo())
                .setEnableLogging(downStreamConfig.isEnableLogging());

        asyncCalls(request);
    }

    /**
     * Marks the request semi-synchronous before the shared sync path, so the client sees the flag
     * when it sends.
     */
    @Override
    public <T> ResponseMeta<T> semiSyncCalls(Request request, Class<T> responseClass) {
        if (null == request || null == request.requestOptions()) {
            throw new ServiceException("SY99999999", "Failed to semi-sync calls, invalid request:%s", request);
        }

        request.requestOptions().setSemiSyncCall(true);
        return syncCalls(request, responseClass);
    }

    /**
     * Sets the semi-sync flag, then runs the full syncCallw lookup and setup; the request is
     * validated here and again inside syncCallw.
     */
    @Override
    public <T> ResponseMeta<T> semiSyncCallw(String elementType, String elementID, String serviceKey, Request request, Class<T> responseClass) {
        if (null == request || null == request.requestOptions()) {
            throw new ServiceException("SY99999999", "Failed to semi-sync callw, invalid request:%s", request);
        }
        request.requestOptions().setSemiSyncCall(true);
        return syncCallw(elementType, elementID, serviceKey, request, responseClass);
    }

    /**
     * Same pattern as semiSyncCallw, but routed through syncCall with a destination instead of
     * element headers.
     */
    @Override
    public <T> ResponseMeta<T> semiSyncCall(String dstSU, String serviceKey, Request request, Class<T> responseClass) {
        if (null == request || null == request.requestOptions()) {
            throw new ServiceException("SY99999999", "Failed to semi-sync call, invalid request:%s", request);
        }
        request.requestOptions().setSemiSyncCall(true);
        return syncCall(dstSU, serviceKey, request, responseClass);
    }

    /**
     * Replies to the semi-sync call being handled; the reply-to address comes from the
     * HandlerContext's span context, not from the response.
     */
    @Override
    public void replyTo(Response response) {
        HandlerContext handlerContext = HandlerContext.getContext();
        // The context is checked before the response, so a missing or blank reply-to address fails
        // first even when the response is also null. StringUtils.hasText treats a whitespace-only
        // address as missing.
        if (null == handlerContext || null == handlerContext.getSpanContext()
                || !StringUtils.hasText(handlerContext.getSpanContext().getReplyToAddress())) {
            throw new ServiceException("SY99999999",
                    "Failed to reply semi-sync call, cannot get reply-to address, handler contexts:%s, response:%s",
                    handlerContext, response);
        }

        if (null == response || null == response.responseOptions()) {
            throw new ServiceException("SY99999999", "Invalid response:%s", response);
        }
        // Overwrites any reply-to address already set on the response options.
        response.responseOptions().setReplyToAddress(handlerContext.getSpanContext().getReplyToAddress());
        client.replySemiSyncCall(response);
    }

    /**
     * Shared by syncCalls and asyncCalls, so the header is dropped on both the sync and async send
     * paths.
     */
    private void deleteCurrentSU(Request request){
        if(request.requestOptions()!=null && request.requestOptions().getHeader()!=null){
            Map<String, String> header=request.requestOptions().getHeader();
            header.remove("_currentSu");
        }
    }
}
