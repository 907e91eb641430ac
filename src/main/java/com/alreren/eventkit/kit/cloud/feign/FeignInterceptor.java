/*
 * Turns an outgoing Feign call on a method annotated with DownStream into a serialized event
 * message, and leaves calls without that annotation as Feign built them. apply first validates the
 * annotation and its downstream config. buildRequest then copies the annotation and the
 * DownStreamConfig for its service key into a DefaultRequest's options and updates the thread's
 * HandlerContext. buildMsg runs the named wrappers and interceptors around assembling a Message
 * with topic attributes, header properties and context properties. Finally apply serializes that
 * message into the template body and replaces the headers. The state shared between steps is the
 * HandlerContext from HandlerContext.getContext() and the static wrapper and interceptor caches.
 */
package com.alreren.eventkit.kit.cloud.feign;

import com.alreren.eventkit.common.config.DownStreamConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.proto.ProtoMessage;
import com.alreren.eventkit.common.serializer.ProtoMessageSerializer;
import com.alreren.eventkit.common.status.Server;
import com.alreren.eventkit.common.utils.ProtoMsgConvet;
import com.alreren.eventkit.kit.annotation.DownStream;
import com.alreren.eventkit.kit.client.Request;
import com.alreren.eventkit.kit.client.RequestOptions;
import com.alreren.eventkit.kit.client.mesh.DefaultRequest;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.contexts.SpanContext;
import com.alreren.eventkit.kit.contexts.TransactionContext;
import com.alreren.eventkit.kit.enums.MeshClientType;
import com.alreren.eventkit.kit.interceptor.Interceptor;
import com.alreren.eventkit.kit.interceptor.InterceptorAutoConfiguration;
import com.alreren.eventkit.kit.server.mapping.EventServiceMapping;
import com.alreren.eventkit.kit.wrapper.Wrapper;
import com.alreren.eventkit.kit.wrapper.WrapperAutoConfiguration;

import feign.MethodMetadata;
import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

/**
 * Request interceptor to create proxy and remotecall
 */
public class FeignInterceptor implements RequestInterceptor {

    private final Logger logger = LoggerFactory.getLogger(FeignInterceptor.class);
    /**
     * Name of the template header that carries the call timeout in milliseconds, the same value
     * buildMsg writes as the `_TO1` property.
     */
    public static final String TIME_OUT_KEY = "timeout";

    /**
     * Holds the downstream configs keyed by service key and the service's own settings, including
     * the su that buildRequest copies into the request options.
     */
    private final ServiceConfigsProperties config;

    public FeignInterceptor(ServiceConfigsProperties config) {
        this.config = config;
    }

    @Override
    public void apply(RequestTemplate template) {
        // call cloud native
        if (checkCloudOrigin(template)) {
            return;
        }

        // The request is built from template.body() before the template.body(...) call below
        // replaces that body with the serialized message, so these two steps cannot be swapped.
        DefaultRequest request = buildRequest(template);


        Message message = buildMsg(request);

        ProtoMessage protoMessage = ProtoMsgConvet.msg2ProtoMsg(message);

        byte[] requestBytes;
        String version = null;
        // The protocol level picks the encoding: at level 2 or above the proto message becomes raw
        // bytes and header v is "2"; below 2 it becomes a string encoded as UTF-8 and v is "1".
        if (Server.getInstance().getProtocolLevel() >= 2) {
            requestBytes = ProtoMessageSerializer.protoMsg2Bytes(protoMessage,null);
            version = "2";

        } else {
            requestBytes = ProtoMessageSerializer.protoMsg2String(protoMessage,null).getBytes(StandardCharsets.UTF_8);
            version = "1";
        }

        template.body(requestBytes, StandardCharsets.UTF_8);
        // Passing null clears every header Feign had set on the template, so after this call the
        // template carries only v and the timeout header.
        template.headers(null);
        template.header("v", version);
        // Reads the timeout left on the options by buildRequest, so a downstream
        // timeoutMilliseconds of 3000 sends "3000".
        template.header(TIME_OUT_KEY, String.valueOf(request.requestOptions().getTimeout().toMillis()));




    }

    /**
     * Returns true only when the method has no DownStream annotation, which makes apply return
     * early. For an annotated method it either throws or returns false, and a false result
     * guarantees the service key is present in the downstream config map, which buildRequest
     * relies on when it calls get without a null check.
     */
    private boolean checkCloudOrigin(RequestTemplate template) {

        MethodMetadata methodMetadata = template.methodMetadata();
        Method method = methodMetadata.method();

        DownStream downStream = AnnotationUtils.getAnnotation(method, DownStream.class);
        if (downStream == null) {
            return true;
        }

        String serviceKey = downStream.serviceKey();
        if (StringUtils.isEmpty(serviceKey)) {
            throw new ServiceException("serviceKey is empty");
        }

        if (config.getDownStream() == null) {
            throw new ServiceException("The downstream service config is null, cannot do call");
        }

        // A key that is missing from a non-null map fails here, before any request is built,
        // rather than later in buildRequest.
        if (!config.getDownStream().containsKey(serviceKey)) {
            throw new ServiceException("SY99999999", "Cannot found downstream service config with service key:[%s], please check",
                    serviceKey);
        }

        return false;
    }

    /**
     * Runs only after checkCloudOrigin has returned false, so downStream and downStreamConfig are
     * non-null here. It fills the request options from the annotation and config and writes the
     * response auto-parse mapping and skip flag into the current HandlerContext as side effects.
     */
    private DefaultRequest buildRequest(RequestTemplate template) {
        MethodMetadata methodMetadata = template.methodMetadata();
        Method method = methodMetadata.method();

        DownStream downStream = AnnotationUtils.getAnnotation(method, DownStream.class);

        String[] interceptors = judgmentInterceptors(downStream);
        String[] wrappers = judgmentWrappers(downStream);
        String serviceKey = judgmentServiceKey(downStream);
        MeshClientType meshClientType = judgmentMeshClientType(downStream);
        String su = su();

        DownStreamConfig downStreamConfig = config.getDownStream().get(serviceKey);

        // A non-empty mapping from the downstream config wins. Otherwise the context's existing
        // mapping is kept, and either way the chosen mapping is stored back on the context.
        Map<String, String> responseAutoParseKeyMapping;
        if (null !=downStreamConfig.getResponseAutoParseKeyMapping()
                && !downStreamConfig.getResponseAutoParseKeyMapping().isEmpty()){
            responseAutoParseKeyMapping = downStreamConfig.getResponseAutoParseKeyMapping();
        } else {
            responseAutoParseKeyMapping = HandlerContext.getContext().getResponseAutoParseKeyMapping();
        }

        HandlerContext handlerContext = HandlerContext.getContext();
        handlerContext.setResponseAutoParseKeyMapping(responseAutoParseKeyMapping);

        // The request body is the byte array Feign's encoder placed in the template, and buildMsg
        // later casts it back to byte[].
        DefaultRequest reqMsg = DefaultRequest.build().setBody(template.body());

        RequestOptions requestOptions = reqMsg.requestOptions();

        requestOptions.setCallInterceptors(interceptors);
        requestOptions.setCallWrappers(wrappers);

        // A fresh header map is created for each request. injectRequestHeader turns each of its
        // entries into an app property, so Content-Type ends up on the message.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type","application/json");
        requestOptions.setHeader(header);

        // The su here is the calling service's own su, and injectTopicAttributes later writes it
        // as dstSu (and dstDcn) for TRN, OPS, DXC and DTS topics.
        requestOptions.setTopicType(downStreamConfig.getEventType())
                .setSu(su)
                .setEventID(downStreamConfig.getEventId())
                .setMaxWaitingTime(Duration.ofMillis(downStreamConfig.getMaxWaitingTimeMilliseconds()))
                .setRetryWaitingTime(Duration.ofMillis(downStreamConfig.getRetryWaitingMilliseconds()))
                .setVersion(downStreamConfig.getVersion())
                .setDeleteTransactionPropagationInformation(downStreamConfig.isDeleteTransactionPropagationInfo());
        // A downstream without a timeout keeps the request's default timeout.
        if (downStreamConfig.getTimeoutMilliseconds() > 0) {
            requestOptions.setTimeout(Duration.ofMillis(downStreamConfig.getTimeoutMilliseconds()));
        }

        // Either source can turn skipping on. Nothing in this method sets it back to false, so a
        // flag left true on the context stays true.
        if(reqMsg.requestOptions().isSkipResponseAutoParse()){
            handlerContext.setSkipResponseAutoParseKeyMapping(true);
        }

        if (downStream.skipResponseAutoParse()) {
            handlerContext.setSkipResponseAutoParseKeyMapping(true);
        }

        //if both .disableMacroModel is false and matched eventId
        //execute local call
        if (!reqMsg.requestOptions().isDisableMacroModel()
                && EventServiceMapping.isMatched(reqMsg.requestOptions().getEventID()))
        {
            reqMsg.requestOptions().setLocalCall(true);
        }

        // The semi-sync flag set here becomes the `_IS_SEMI_SYNC_CALL` property in
        // injectRequestHeader.
        if (meshClientType == MeshClientType.SemiSync) {
            reqMsg.requestOptions().setSemiSyncCall(true);
        }

        // Runs last so that `_currentSu` is gone from the header map before buildMsg copies the
        // headers into the message.
        deleteCurrentSU(reqMsg);
        return reqMsg;
    }

    /**
     * Any exception raised here, including the ServiceExceptions for a missing wrapper or
     * interceptor, is rethrown as a new ServiceException whose text includes the original
     * exception.
     */
    private Message buildMsg(DefaultRequest request) {
        RequestOptions requestOptions = request.requestOptions();

        HandlerContext handlerContext = HandlerContext.getContext();
        try {

            // Wrappers run in annotation order, and each before may return a different
            // HandlerContext. The returned one is used for the next wrapper, for the context
            // injected into the message, and for the interceptor skip checks below.
            for (String wrapperName : requestOptions.getCallWrappers()) {
                // wrappers marked as skipped for remote calls do not run their `before`
               if(null != handlerContext && null != handlerContext.getServiceConfigsProperties()
                   && null != handlerContext.getServiceConfigsProperties().getService()
                   && handlerContext.getServiceConfigsProperties().getService().isMarkedAsSkippedRemoteCallWrapper(wrapperName)){
                    logger.debug("syncCall:Skipping the `before` of remote call wrapper:{}", wrapperName);
               } else {
                   // Wrappers are looked up by name in a static cache, so a name that is neither
                   // registered nor marked as skipped stops the whole call.
                   Wrapper wrapper = WrapperAutoConfiguration.wrapperCache.get(wrapperName);
                   if (null == wrapper) {
                       throw new ServiceException("SY99999999",
                           "syncCall:Cannot found the wrapper[{}], cannot execute the `before`", wrapperName);
                   }
                   handlerContext = wrapper.before(handlerContext, request,requestOptions);
               }

            }

            // The message is assembled in a fixed order: body, then topic attributes, then header
            // properties, then context properties. The interceptors only see the message after all
            // of these are in place.
            Message requestMessage = new Message();
            requestMessage.setBody((byte[]) request.body());
            injectTopicAttributes(requestMessage, requestOptions);
            injectRequestHeader(requestMessage,requestOptions);
            injectHandlerContext(requestMessage,
                requestOptions.isDeleteTransactionPropagationInformation(),
                handlerContext);

            // The interceptor preHandle runs after the handler context has been injected into the message
            int indexOfInterceptorsExecuted = 0;
            // The interceptors run in array order over the same Message, so a later preHandle sees
            // changes made by an earlier one.
            while (indexOfInterceptorsExecuted < requestOptions.getCallInterceptors().length) {

                String interceptorName = requestOptions.getCallInterceptors()[indexOfInterceptorsExecuted];
                // The interceptor skip list is read from the possibly replaced context.
                if(null != handlerContext && null != handlerContext.getServiceConfigsProperties()
                    && null != handlerContext.getServiceConfigsProperties().getService()
                    && handlerContext.getServiceConfigsProperties().getService().isMarkedAsSkippedRemoteCallInterceptor(interceptorName)){
                    logger.debug("syncCall:Skipping the `preHandle` of remote call interceptor:{}", interceptorName);
                } else {
                    // Interceptors are looked up by name in a static cache, and an unregistered
                    // name fails the same way as a missing wrapper.
                    Interceptor interceptor = InterceptorAutoConfiguration.interceptorCache.get(interceptorName);
                    if (null == interceptor) {
                        throw new ServiceException("SY99999999",
                            "syncCall:Cannot found the interceptor[{}], cannot execute the `preHandle`", interceptorName);
                    }
                    interceptor.preHandle(requestMessage);
                }
                indexOfInterceptorsExecuted++;
            }

            // the _TO1 attribute carries the call timeout in milliseconds
            long timeoutMilliseconds = request.requestOptions().getTimeout().toMillis();


            // The timeout comes from the downstream config, for example a timeoutMilliseconds of
            // 3000 gives "3000"; without one it is the 30 s default. It is added after the
            // interceptors have run, so preHandle does not see it.
            requestMessage.addAppProperty("_TO1", "" + timeoutMilliseconds);
            return requestMessage;
        } catch (Exception e) {
            // The original exception is kept only as text in the new message and is not chained as
            // a cause.
            throw new ServiceException("build message fail, err:" + e);
        }
    }


    /**
     * This and the next three helpers read the DownStream annotation directly. buildRequest calls
     * them only after checkCloudOrigin has proved the annotation is present.
     */
    private String[] judgmentInterceptors(DownStream downStream) {
        return downStream.interceptors();
    }

    private String[] judgmentWrappers(DownStream downStream) {
        return downStream.wrappers();
    }

    private String judgmentServiceKey(DownStream downStream) {
        return downStream.serviceKey();
    }

    private MeshClientType judgmentMeshClientType(DownStream downStream) {
        return downStream.meshClientType();
    }

    /**
     * Reads the su of the running service from the injected config, not from the downstream entry.
     */
    private String su() {
        return config.getService().getSu();
    }

    /**
     * Inject destination properties
     * @param message MCS message
     * @param requestOptions  request option
     */
    private void injectTopicAttributes(Message message, RequestOptions requestOptions) {
        // The topic type selects which destination attributes are copied. For example, type TRN
        // with su "A1" and event ID "E1", and no org, wks, env or version text, yields dstSu=A1,
        // id=E1, type=TRN. A null or unknown type throws before the message gets any topic
        // attributes.
        Map<String, String> topicAttributes = new HashMap<>();
        String topicType = requestOptions.getTopicType();

        if ("TRN".equals(topicType) || "OPS".equals(topicType)) {
            this.setValueIfValueNotEmpty(topicAttributes,"dstOrg",requestOptions.getOrg());
            this.setValueIfValueNotEmpty(topicAttributes,"dstWks",requestOptions.getWks());
            this.setValueIfValueNotEmpty(topicAttributes,"dstEnv",requestOptions.getEnv());
            this.setValueIfValueNotEmpty(topicAttributes,"dstSu",requestOptions.getSu());
            this.setValueIfValueNotEmpty(topicAttributes,"dstVersion",requestOptions.getVersion());
            this.setValueIfValueNotEmpty(topicAttributes,"id",requestOptions.getEventID());
        } else if ("HBT".equals(topicType) || "ERR".equals(topicType) || "ALT".equals(topicType) ||
                   "LOG".equals(topicType) || "MTR".equals(topicType)) {
            this.setValueIfValueNotEmpty(topicAttributes,"dstOrg",requestOptions.getOrg());
            this.setValueIfValueNotEmpty(topicAttributes,"dstWks",requestOptions.getWks());
            this.setValueIfValueNotEmpty(topicAttributes,"dstEnv",requestOptions.getEnv());
            this.setValueIfValueNotEmpty(topicAttributes,"id",requestOptions.getEventID());
        } else if ("DXC".equals(topicType) || "DTS".equals(topicType)) {
            this.setValueIfValueNotEmpty(topicAttributes,"dstOrg",requestOptions.getOrg());
            this.setValueIfValueNotEmpty(topicAttributes,"dstWks",requestOptions.getWks());
            this.setValueIfValueNotEmpty(topicAttributes,"dstEnv",requestOptions.getEnv());
            this.setValueIfValueNotEmpty(topicAttributes,"dstSu",requestOptions.getSu());
            // For DXC and DTS the dstDcn attribute takes its value from the su option as well.
            this.setValueIfValueNotEmpty(topicAttributes,"dstDcn",requestOptions.getSu());
            this.setValueIfValueNotEmpty(topicAttributes,"dstNodeId",requestOptions.getNodeID());
            this.setValueIfValueNotEmpty(topicAttributes,"dstInsId",requestOptions.getInstanceID());
            this.setValueIfValueNotEmpty(topicAttributes,"id",requestOptions.getEventID());
        } else {
            throw new ServiceException("SY99999999", "unsupported topic type[%s]",
                    requestOptions.getTopicType());
        }

        // The type entry is added unconditionally, even when every optional value was skipped, so
        // a supported topic always has at least this attribute.
        topicAttributes.put("type", topicType);
        message.setTopicAttribute(topicAttributes);
    }

    /**
     * Inject custom attributes
     * @param message MCS message
     * @param requestOptions request option
     */
    private void injectRequestHeader(Message message, RequestOptions requestOptions) {
        // Every header entry becomes an app property under the same key, so a header and a later
        // property of the same name share that key.
        Map<String, String> header = requestOptions.getHeader();
        if (null != header && !header.isEmpty()) {
            header.forEach(message::addAppProperty);
        }

        // Each enabled option becomes a property with the value "1". When an option is off, its
        // property is left out entirely rather than set to another value.
        if (requestOptions.isPersistentDeliveryMode()) {
            message.addAppProperty("_DELIVERY_MODE", "1");
        }

        if (requestOptions.isSemiSyncCall()) {
            message.addAppProperty("_IS_SEMI_SYNC_CALL", "1");
        }

        if (requestOptions.isdMQEligible()) {
            message.addAppProperty("_DMQ_ELIGIBLE", "1");
        }
    }

    /**
     * Inject context information
     * @param message MCS message
     * @param isDeleteTransactionPropagationInformation Whether to remove the transaction propagation information
     * @param handlerContext The current handler context
     */
    private void injectHandlerContext(Message message,
                                      boolean isDeleteTransactionPropagationInformation,
                                      HandlerContext handlerContext) {

        // With no context the message gets no transaction or trace properties at all.
        if (null == handlerContext) {
            return;
        }

        TransactionContext transactionContext = handlerContext.getTransactionContext();
        // Each transaction value is written under two property names, so receivers can read the
        // same root, branch and agent address under either name.
        if (!isDeleteTransactionPropagationInformation && null != transactionContext) {
            message.addAppProperty("TxnRootXId",transactionContext.getRootXid());
            message.addAppProperty("TxnParentXId",transactionContext.getBranchXid());
            message.addAppProperty("TxnAddress", transactionContext.getTransactionAgentAddress());
            message.addAppProperty("ROOT_XID", transactionContext.getRootXid());
            message.addAppProperty("PARENT_XID", transactionContext.getBranchXid());
            message.addAppProperty("DTS_AGENT_ADDRESS", transactionContext.getTransactionAgentAddress());

        }

        SpanContext spanContext = handlerContext.getSpanContext();
        if (null != spanContext) {
            // The trace, span and parent span IDs are also copied into the three BizSeqNo
            // properties with the same values.
            message.addAppProperty("traceId", spanContext.getTraceId());
            message.addAppProperty("spanId", spanContext.getSpanId());
            message.addAppProperty("parentSpanId", spanContext.getParentSpanId());
            message.addAppProperty("GlobalBizSeqNo", spanContext.getTraceId());
            message.addAppProperty("SrcBizSeqNo", spanContext.getSpanId());
            message.addAppProperty("ParentBizSeqNo", spanContext.getParentSpanId());

            // The reply-to property is added only when the address has text, so a blank address
            // leaves `_REPLY_TO` unset.
            if (StringUtils.hasText(spanContext.getReplyToAddress())) {
                message.addAppProperty("_REPLY_TO", spanContext.getReplyToAddress());
            }
        }
    }

    /**
     * Add value to the map if value is not empty
     * @param topicAttributes destination property
     * @param key key
     * @param value value
     */
    private void setValueIfValueNotEmpty (Map<String, String> topicAttributes,
                                          String key ,String value) {
        // StringUtils.hasText treats null, empty and whitespace-only values alike, so such keys
        // are simply absent from the map.
        if (StringUtils.hasText(value)) {
            topicAttributes.put(key,value);
        }
    }

    /**
     * Null checks on both the options and the header map let this run on a request whose options
     * or headers were never set.
     */
    private void deleteCurrentSU(Request request) {
        if (request.requestOptions() != null) {
            if (request.requestOptions().getHeader() != null) {
                Map<String, String> header = request.requestOptions().getHeader();
                header.remove("_currentSu");
            }
        }
    }
}
