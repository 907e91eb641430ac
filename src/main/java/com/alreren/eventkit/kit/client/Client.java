/*
 * Sends encoded requests to a downstream over the SED client, over HTTP, or through the handler
 * context's local executor, and sends replies to semi-synchronous calls. Each call first runs the
 * configured wrappers' before hooks, then encodes the body into a Message and fills in topic
 * attributes, request headers and transaction and trace properties taken from the handler context.
 * syncCall puts one send into an attempt lambda that applies backoff, runs interceptor preHandle
 * hooks in order and postHandle hooks in reverse, then decodes the response. A loop repeats that
 * lambda under the request's retry policy. Wrapper after hooks run in a finally block, so they run
 * even when the call throws.
 */
package com.alreren.eventkit.kit.client;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.common.tuples.Tuple2;
import com.alreren.eventkit.kit.client.mesh.DefaultResponseMeta;
import com.alreren.eventkit.kit.codec.CodecFactory;
import com.alreren.eventkit.kit.codec.Decoder;
import com.alreren.eventkit.kit.codec.Encoder;
import com.alreren.eventkit.kit.constant.Constant;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.contexts.SpanContext;
import com.alreren.eventkit.kit.contexts.TransactionContext;
import com.alreren.eventkit.kit.interceptor.Interceptor;
import com.alreren.eventkit.kit.interceptor.InterceptorAutoConfiguration;
import com.alreren.eventkit.kit.server.Executor;
import com.alreren.eventkit.kit.wrapper.Wrapper;
import com.alreren.eventkit.kit.wrapper.WrapperAutoConfiguration;
import com.alreren.eventkit.sed.client.SedClient;

import java.net.ConnectException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Apart from the logger, the only field is the SED client; everything one call needs is kept in
 * locals and in the handler context.
 */
public class Client {
    private final Logger logger = LoggerFactory.getLogger(Client.class);

    private final SedClient sedClient;

    public Client(SedClient sedClient) {
        this.sedClient = sedClient;
    }

    /*
     * Set the value to map if value is not empty or null
     * */
    private void setValueIfValueNotEmpty(Map<String, String> map, String key, String value) {
        // hasText also rejects strings made only of whitespace, so a value of "  " leaves the key
        // absent rather than mapping it to blanks.
        if (StringUtils.hasText(value)) {
            map.put(key, value);
        }
    }

    /**
     * Builds the routing attributes for the SED topic. Which destination fields are copied depends
     * on the topic type, and an unknown type aborts the call before anything is sent.
     */
    private void injectTopicAttributes(Message message, RequestOptions requestOptions) {
        // An HTTP downstream has no topic.
        if (requestOptions.isHttpCall()) {
            return;
        }

        Map<String, String> topicAttributes = new HashMap<>();

        String topicType = requestOptions.getTopicType();

        // For example, topic type TRN with an empty version yields the keys dstOrg, dstWks,
        // dstEnv, dstSu and id, plus type; the empty dstVersion is left out.
        if ("TRN".equals(topicType) || "OPS".equals(topicType)) {
            setValueIfValueNotEmpty(topicAttributes, "dstOrg", requestOptions.getOrg());
            setValueIfValueNotEmpty(topicAttributes, "dstWks", requestOptions.getWks());
            setValueIfValueNotEmpty(topicAttributes, "dstEnv", requestOptions.getEnv());
            setValueIfValueNotEmpty(topicAttributes, "dstSu", requestOptions.getSu());
            setValueIfValueNotEmpty(topicAttributes, "dstVersion", requestOptions.getVersion());
            setValueIfValueNotEmpty(topicAttributes, "id", requestOptions.getEventID());
        } else if ("HBT".equals(topicType) || "ERR".equals(topicType) || "ALT".equals(topicType) || "LOG".equals(topicType) || "MTR".equals(topicType)) {
            // These five types leave out SU and version, so only org, wks, env and the event id
            // are routed.
            setValueIfValueNotEmpty(topicAttributes, "dstOrg", requestOptions.getOrg());
            setValueIfValueNotEmpty(topicAttributes, "dstWks", requestOptions.getWks());
            setValueIfValueNotEmpty(topicAttributes, "dstEnv", requestOptions.getEnv());
            setValueIfValueNotEmpty(topicAttributes, "id", requestOptions.getEventID());
        } else if ("DXC".equals(topicType) || "DTS".equals(topicType)) {
            // DXC and DTS also address a single node and instance, through dstNodeId and dstInsId.
            setValueIfValueNotEmpty(topicAttributes, "dstOrg", requestOptions.getOrg());
            setValueIfValueNotEmpty(topicAttributes, "dstWks", requestOptions.getWks());
            setValueIfValueNotEmpty(topicAttributes, "dstEnv", requestOptions.getEnv());
            setValueIfValueNotEmpty(topicAttributes, "dstSu", requestOptions.getSu());
            setValueIfValueNotEmpty(topicAttributes, "dstDcn", requestOptions.getSu()); // DCN 当前与 SU 取值相同
            setValueIfValueNotEmpty(topicAttributes, "dstNodeId", requestOptions.getNodeID());
            setValueIfValueNotEmpty(topicAttributes, "dstInsId", requestOptions.getInstanceID());
            setValueIfValueNotEmpty(topicAttributes, "id", requestOptions.getEventID());
        } else {
            // Any other value ends up here, including null, because the string comparisons above
            // are false for null. This runs after the wrapper before hooks, so the caller's
            // finally block still runs their after hooks.
            throw new ServiceException("SY99999999", "unsupported topic type[%s]", requestOptions.getTopicType());
        }

        // type is written last and unconditionally, so it is present even when every other value
        // was empty.
        topicAttributes.put("type", topicType);

        message.setTopicAttribute(topicAttributes);
    }

    /**
     * Caller-supplied headers are copied before the flag properties. Each flag is written as "1"
     * only when its option is on; otherwise it is left absent.
     */
    private void injectRequestHeader(Message message, RequestOptions requestOptions) {
        Map<String, String> header = requestOptions.getHeader();
        if (null != header && !header.isEmpty()) {
            header.forEach(message::addAppProperty);
        }

        if (requestOptions.isPersistentDeliveryMode()) {
            message.addAppProperty("_DELIVERY_MODE", "1");
        }

        if (requestOptions.isSemiSyncCall()) {
            message.addAppProperty("_IS_SEMI_SYNC_CALL", "1");
        }

        // 本地(宏)调用时标记, 服务端 APM 拦截器据此记录
        if (requestOptions.isLocalCall()) {
            message.addAppProperty("isLocalCall", "1");
        }

        if (requestOptions.isdMQEligible()) {
            message.addAppProperty("_DMQ_ELIGIBLE", "1");
        }
    }

    /**
     * Copies only the response options' headers; unlike the request side, no flag properties are
     * added here.
     */
    private void injectResponseHeader(Message message, ResponseOptions responseOptions) {
        Map<String, String> header = responseOptions.getHeader();
        if (null != header && !header.isEmpty()) {
            header.forEach(message::addAppProperty);
        }
    }

    /**
     * Without a handler context nothing is propagated. Transaction ids are dropped when the option
     * asks for it, while trace ids are written whenever a span context exists.
     */
    private void injectHandlerContext(Message message, boolean isDeleteTransactionPropagationInformation, HandlerContext handlerContext) {
        if (null == handlerContext) {
            return;
        }

        TransactionContext transactionContext = handlerContext.getTransactionContext();
        if (!isDeleteTransactionPropagationInformation && null != transactionContext) {
            message.addAppProperty("TxnRootXId", transactionContext.getRootXid());
            message.addAppProperty("TxnParentXId", transactionContext.getBranchXid());
            message.addAppProperty("TxnAddress", transactionContext.getTransactionAgentAddress());

            // 与 SED 的属性保持一致
            message.addAppProperty("ROOT_XID", transactionContext.getRootXid());
            message.addAppProperty("PARENT_XID", transactionContext.getBranchXid());
            message.addAppProperty("DTS_AGENT_ADDRESS", transactionContext.getTransactionAgentAddress());
        }

        SpanContext spanContext = handlerContext.getSpanContext();
        if (null != spanContext) {
            message.addAppProperty("traceId", spanContext.getTraceId());
            message.addAppProperty("spanId", spanContext.getSpanId());
            message.addAppProperty("parentSpanId", spanContext.getParentSpanId());

            // 与 SED 的属性保持一致
            message.addAppProperty("GlobalBizSeqNo", spanContext.getTraceId());
            message.addAppProperty("SrcBizSeqNo", spanContext.getSpanId());
            message.addAppProperty("ParentBizSeqNo", spanContext.getParentSpanId());

//            设置 reply_to
            if (StringUtils.hasText(spanContext.getReplyToAddress())) {
                message.addAppProperty("_REPLY_TO", spanContext.getReplyToAddress());
            }
        }
    }

    /**
     * Wrapper before hooks may replace the handler context. The replaced context is the one used
     * for propagation, for interceptor skip checks, for local execution and for the after hooks.
     */
    public <T> ResponseMeta<T> syncCall(Request request, Class<T> responseClass) {
        RequestOptions requestOptions = request.requestOptions();

        ResponseMeta<T> responseMeta = null;
        // Each wrapper's before hook reassigns this variable, which is why a final copy is taken
        // before the attempt lambda.
        HandlerContext handlerContext = HandlerContext.getContext();

        try {
            if (null != requestOptions.getCallWrappers()) {
                for (String wrapperName : requestOptions.getCallWrappers()) {

                    // Skip lists are consulted only when the context carries service
                    // configuration; otherwise every listed wrapper runs.
                    if(null == handlerContext || null ==  handlerContext.getServiceConfigsProperties() || null ==  handlerContext.getServiceConfigsProperties().getService()){
                        //skip
                    }else{
                        if (handlerContext.getServiceConfigsProperties().getService().isMarkedAsSkippedRemoteCallWrapper(wrapperName)) {
                            logger.debug("syncCall:Skipping the `before` of remote call wrapper:{}", wrapperName);
                            continue;
                        }
                    }

                    Wrapper wrapper = WrapperAutoConfiguration.wrapperCache.get(wrapperName);

                    if (null == wrapper) {
                        // A named wrapper that is missing from the cache fails the call. The
                        // finally block below does the same lookup for the after hooks.
                        throw new ServiceException("SY99999999", "syncCall:Cannot found the wrapper[{}]" +
                                ", cannot execute the `before`", wrapperName);
                    }

                    // Before hooks are chained: each one receives the context returned by the
                    // previous one.
                    handlerContext = wrapper.before(handlerContext, request, requestOptions);
                }
            }

            // Body encoding and attribute injection happen once, outside the attempt lambda, so
            // every retry starts from this same message object.
            Message requestMessage = new Message();
            Encoder encoder = CodecFactory.createEncoderInstance(request.encoder());
            byte[] requestBody = encoder.encode(request.body());

            requestMessage.setBody(requestBody);
            injectTopicAttributes(requestMessage, requestOptions);
            injectRequestHeader(requestMessage, requestOptions);
            injectHandlerContext(requestMessage, requestOptions.isDeleteTransactionPropagationInformation(), handlerContext);

//            将 handlerContext 传递到 lambda 内部使用
            HandlerContext finalHandlerContext = handlerContext;

            // One attempt. It returns a tuple holding the response on success, or the error when
            // backoff fails. Exceptions thrown by interceptors, the executor or the transport
            // escape the lambda instead and are not retried.
            ClientCall<T> clientCall = (int attempt) -> {

                // 记录已执行 preHandle 的拦截器数量
                int indexOfInterceptorsExecuted = 0;

                Duration backoffTime = null;
                // The attempt number goes to the backoff policy, so attempt 0 can be delayed as
                // well.
                if (null != requestOptions.getBackoff()) {
                    try {
                        backoffTime = requestOptions.getBackoff().backoff(request, attempt);
                    } catch (ServiceException e) {
                        // Backoff failures are returned rather than thrown, so the retry policy in
                        // the loop below gets to decide on them.
                        return Tuple2.of(null, e);
                    } catch (Exception e) {
                        return Tuple2.of(null, new ServiceException("SY99999999", "backoff error:%s", e.getMessage()));
                    }
                }

                // Zero or negative durations mean no wait; for example, PT0.25S sleeps 250 ms.
                if (null != backoffTime && !backoffTime.isZero() && !backoffTime.isNegative()) {
                    try {
                        Thread.sleep(backoffTime.toMillis());
                    } catch (Exception e) {
                        return Tuple2.of(null, new ServiceException("SY99999999", "Failed to sleep backoff time, error:%s", e.getMessage()));
                    }
                }

                // Held in an AtomicReference so that the local-call task, running on another
                // thread, can store the response for this thread to read.
                AtomicReference<Message> responseMessage = new AtomicReference<>(new Message());
                // The index outlives the loop and bounds the reverse postHandle pass. Skipped
                // names still advance it.
                for (; indexOfInterceptorsExecuted < requestOptions.getCallInterceptors().length; indexOfInterceptorsExecuted++) {
                    String interceptorName = requestOptions.getCallInterceptors()[indexOfInterceptorsExecuted];

                    if(null == finalHandlerContext || null == finalHandlerContext.getServiceConfigsProperties() || null == finalHandlerContext.getServiceConfigsProperties().getService()){
                        //skip
                    }else{
                        if (finalHandlerContext.getServiceConfigsProperties().getService().isMarkedAsSkippedRemoteCallInterceptor(interceptorName)) {
                            logger.debug("syncCall:Skipping the `preHandle` of remote call interceptor:{}", interceptorName);
                            continue;
                        }
                    }

                    Interceptor interceptor = InterceptorAutoConfiguration.interceptorCache.get(interceptorName);

                    if (null == interceptor) {
                        throw new ServiceException("SY99999999", "syncCall:Cannot found the interceptor[{}]" +
                                ", cannot execute the `preHandle`", interceptorName);
                    }

                    // preHandle receives the request message and may change it before it is sent.
                    interceptor.preHandle(requestMessage);
                }

                // 如果是宏调用
                if (requestOptions.isLocalCall()) {
                    // 获取函数执行器
                    Executor callbackExecutor = null == finalHandlerContext ? null : finalHandlerContext.getExecutor();
                    // Local calls need the executor carried by the handler context. Without one,
                    // the attempt fails with an exception that bypasses the retry policy.
                    if (null == callbackExecutor) {
                        throw new ServiceException("SY99999999", "CallbackExecutor is empty, cannot execute macro call");
                    }


                    // The latch is counted down in finally, so this thread wakes whether the
                    // executor returns or throws.
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    // Only a RuntimeException is captured here; it is rethrown on the calling
                    // thread after the wait.
                    AtomicReference<RuntimeException> executeError = new AtomicReference<>();
                    // 在独立线程中执行宏调用，并等待其完成; 执行器抛错时同样放行, 错误在本线程抛出
                    ExecutorService macroCallPool = Executors.newScheduledThreadPool(10);
                    macroCallPool.execute(() -> {
                        try {
                            responseMessage.set(callbackExecutor.execute(requestMessage));
                        } catch (RuntimeException e) {
                            executeError.set(e);
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                    // 执行完这一个任务后线程池随即退出
                    macroCallPool.shutdown();

                    try {
                        // Waits with no timeout until the task finishes; the request's timeout
                        // option is not applied to local calls.
                        countDownLatch.await();
                    } catch (Exception e) {
                        // An interrupted wait is reported as a failure of the whole call, not as a
                        // retryable result.
                        throw new ServiceException("SY99999999", "countdown await failed");
                    }
                    if (null != executeError.get()) {
                        throw executeError.get();
                    }
                } else {
                    if (requestOptions.isHttpCall()) {
                        // HTTP is called with sync set to true, so the response body and headers
                        // are read back into a Message.
                        responseMessage.set(httpRequest(request, requestMessage, true));
                    } else {
                        // The timeout is passed in milliseconds cast to int; for example, a 3 s
                        // timeout passes 3000.
                        responseMessage.set(sedClient.syncCall(requestMessage, (int) requestOptions.getTimeout().toMillis()));
                    }
                }

                // 倒序执行 postHandle
                for (int index = indexOfInterceptorsExecuted - 1; index >= 0; index--) {
                    // Walks from the last interceptor reached back to index 0, so the first
                    // interceptor to see the request is the last to see the response.
                    String interceptorName = requestOptions.getCallInterceptors()[index];

                    if(null == finalHandlerContext || null == finalHandlerContext.getServiceConfigsProperties() || null == finalHandlerContext.getServiceConfigsProperties().getService() ){
                        //skip
                    }else{
                        if (finalHandlerContext.getServiceConfigsProperties().getService().isMarkedAsSkippedRemoteCallInterceptor(interceptorName)) {
                            logger.debug("syncCall:Skipping the `postHandle` of remote call interceptor:{}", interceptorName);
                            continue;
                        }
                    }

                    Interceptor interceptor = InterceptorAutoConfiguration.interceptorCache.get(interceptorName);

                    if (null == interceptor) {
                        throw new ServiceException("SY99999999", "syncCall:Cannot found the interceptor[{}]" +
                                ", cannot execute the `postHandle`", interceptorName);
                    }

                    // postHandle receives both messages and may alter the response before it is
                    // decoded.
                    interceptor.postHandle(requestMessage, responseMessage.get());
                }

                Decoder decoder = CodecFactory.createDecoderInstance(request.decoder());
                // Decoding uses the response message as the interceptors left it.
                T responseObject = decoder.decode(responseMessage.get().getBody(), responseClass);
                // The raw body and app properties are kept alongside the decoded object.
                ResponseMeta<T> defaultResponseMeta = DefaultResponseMeta.<T>build()
                        .setBody(responseMessage.get().getBody())
                        .setHeader(responseMessage.get().getAppProps())
                        .setResponse(responseObject);
                return Tuple2.of(defaultResponseMeta, null);
            };

            // 最多调用 retries + 1 次，如果 retries == 0，那么表示只调用一次
            int retries = request.requestOptions().getMaxRetryTimes();

            // Example with maxRetryTimes 2: attempt 0 returns a backoff error and the retry policy
            // agrees to retry; attempt 1 succeeds and breaks out of the loop. If attempt 2 had
            // been reached and had failed, its error would be thrown.
            for (int i = 0; i <= retries; i++) {
                Tuple2<ResponseMeta<T>, ServiceException> result;
                try {
                    result = clientCall.call(i);
                } catch (ServiceException e) {
                    // A ServiceException thrown inside an attempt ends the loop at once. Other
                    // exceptions are wrapped with the attempt number and the topic attributes.
                    throw e;
                } catch (Exception e) {
                    throw new ServiceException("SY99999999", "Failed to SyncCall[SEQ=%d] request attributes:%s, error:%s",
                            i, requestMessage.getTopicAttribute(), e.getMessage());
                }

                // A returned error goes to the retry policy first, and a false answer rethrows it
                // immediately. Without a policy, the loop moves on to the next attempt.
                if (null != result.snd && null != requestOptions.getRetry()) {
                    if (!requestOptions.getRetry().retry(request, i, result.snd)) {
                        throw result.snd;
                    }
                }

                // 最后一次仍失败时抛出其错误
                if (null != result.snd && i == retries) {
                    throw result.snd;
                }

                // A successful result ends the loop; an error that was allowed to retry falls
                // through to the next attempt.
                if (null != result.fst) {
                    responseMeta = result.fst;
                    break;
                }
            }

        } finally {
            // After hooks receive the response, which is still null when the call failed, and the
            // context returned by the last before hook. Every listed, non-skipped wrapper gets its
            // after hook, even one whose before hook never ran because an earlier step threw.
            if (null != requestOptions.getCallWrappers()) {
                for (String wrapperName : requestOptions.getCallWrappers()) {

                    if(null == handlerContext || null ==  handlerContext.getServiceConfigsProperties() || null ==  handlerContext.getServiceConfigsProperties().getService()){
                        //skip
                    }else{
                        if (handlerContext.getServiceConfigsProperties().getService().isMarkedAsSkippedRemoteCallWrapper(wrapperName)) {
                            logger.debug("syncCall:Skipping the `after` of remote call wrapper:{}", wrapperName);
                            continue;
                        }
                    }

                    Wrapper wrapper = WrapperAutoConfiguration.wrapperCache.get(wrapperName);

                    if (null == wrapper) {
                        throw new ServiceException("SY99999999", "syncCall:Cannot found the wrapper[{}]" +
                                ", cannot execute the `after`", wrapperName);
                    }

                    wrapper.after(handlerContext, request, responseMeta, requestOptions);
                }
            }
        }

        return responseMeta;
    }

    /**
     * Counterpart of syncCall for sends that expect no answer: the same before hooks and message
     * building, but no interceptors, backoff or retries, and nothing is returned.
     */
    public void asyncCall(Request request) {
        RequestOptions requestOptions = request.requestOptions();
        HandlerContext handlerContext = HandlerContext.getContext();

        try {
            // Unlike syncCall, the wrapper list is iterated without a null check, so the options
            // must supply an array, possibly an empty one.
            for (String wrapperName : requestOptions.getCallWrappers()) {

                if(null == handlerContext || null ==  handlerContext.getServiceConfigsProperties() || null ==  handlerContext.getServiceConfigsProperties().getService()){
                    //skip
                }else{
                    if (handlerContext.getServiceConfigsProperties().getService().isMarkedAsSkippedRemoteCallWrapper(wrapperName)) {
                        logger.debug("asyncCall:Skipping the `before` of remote call wrapper:{}", wrapperName);
                        continue;
                    }
                }

                Wrapper wrapper = WrapperAutoConfiguration.wrapperCache.get(wrapperName);

                if (null == wrapper) {
                    throw new ServiceException("SY99999999", "asyncCall:Cannot found the wrapper[{}]" +
                            ", cannot execute the `before`", wrapperName);
                }

                handlerContext = wrapper.before(handlerContext, request, requestOptions);
            }

            Message requestMessage = new Message();
            Encoder encoder = CodecFactory.createEncoderInstance(request.encoder());
            byte[] requestBody = encoder.encode(request.body());

            requestMessage.setBody(requestBody);
            injectTopicAttributes(requestMessage, requestOptions);
            injectRequestHeader(requestMessage, requestOptions);
            injectHandlerContext(requestMessage, requestOptions.isDeleteTransactionPropagationInformation(), handlerContext);


            if (requestOptions.isHttpCall()) {
                // sync set to false makes httpRequest check only the status code and skip reading
                // the body.
                httpRequest(request, requestMessage, false);
            } else {
                sedClient.publish(requestMessage);
            }
        } finally {
            for (String wrapperName : requestOptions.getCallWrappers()) {

                if(null == handlerContext || null ==  handlerContext.getServiceConfigsProperties() || null ==  handlerContext.getServiceConfigsProperties().getService()){
                    //skip
                }else{
                    if (handlerContext.getServiceConfigsProperties().getService().isMarkedAsSkippedRemoteCallWrapper(wrapperName)) {
                        logger.debug("asyncCall:Skipping the `after` of remote call wrapper:{}", wrapperName);
                        continue;
                    }
                }

                Wrapper wrapper = WrapperAutoConfiguration.wrapperCache.get(wrapperName);

                if (null == wrapper) {
                    throw new ServiceException("SY99999999", "asyncCall:Cannot found the wrapper[{}]" +
                            ", cannot execute the `after`", wrapperName);
                }

                // After hooks get null as the response because this path produces none.
                wrapper.after(handlerContext, request, null, requestOptions);
            }
        }
    }


    /**
     * Builds a reply to a semi-synchronous caller: the encoded body, addressed by _REPLY_TO from
     * the response options, plus any response headers. It then runs the SERVER_RESPONSE
     * interceptor's postHandle before SED sends it.
     */
    public void replySemiSyncCall(Response response) {
        ResponseOptions responseOptions = response.responseOptions();

        Message responseMessage = new Message();
        Encoder encoder = CodecFactory.createEncoderInstance(response.encoder());
        byte[] responseBody = encoder.encode(response.body());

        responseMessage.setBody(responseBody);
        responseMessage.deleteAppProperty("_IS_SEMI_SYNC_CALL");
        responseMessage.addAppProperty("_REPLY_TO", responseOptions.getReplyToAddress());
        injectResponseHeader(responseMessage, responseOptions);
        // 与其他应答一样套上 SERVER-RESPONSE 的应答模板(带 retErrCode 的错误应答原样), 调用方的 CLIENT-RECEIVE 才能解出应答
        InterceptorAutoConfiguration.interceptorCache.get(Constant.SERVER_RESPONSE).postHandle(null, responseMessage);

        // The reply leaves through SED, never over HTTP, whatever the original request used.
        sedClient.replySemiSyncCall(responseMessage);
    }

    /**
     * Sends the message body over HTTP using the options' method (POST when blank), address,
     * content type and timeout; app properties become request headers. Any status other than 200
     * fails. A synchronous call gets the body and response headers back as a Message; otherwise
     * the method returns null.
     */
    public Message httpRequest(Request request, Message requestMessage, boolean sync) {
        RequestOptions requestOptions = request.requestOptions();

        if (null == requestOptions) {
            throw new ServiceException("SY99999999", "Failed to do http request, the request options is empty!");
        }

        RequestBuilder httpRequest = RequestBuilder
                .create(StringUtils.hasText(requestOptions.getHttpMethod()) ? requestOptions.getHttpMethod() : "POST")
                .setUri(requestOptions.getHttpAddress());
        // A new client is created for each request and closed by the try-with-resources below.
        CloseableHttpClient client = HttpClients.createDefault();

        // One timeout value covers connecting, leasing a connection and reading; for example, 5 s
        // sets all three to 5000 ms.
        RequestConfig requestConfig = RequestConfig
                .custom()
                .setConnectTimeout((int) requestOptions.getTimeout().toMillis())
                .setConnectionRequestTimeout((int) requestOptions.getTimeout().toMillis())
                .setSocketTimeout((int) requestOptions.getTimeout().toMillis())
                .build();

        ByteArrayEntity entity = new ByteArrayEntity(requestMessage.getBody());
        entity.setContentEncoding("UTF-8");
        entity.setContentType(requestOptions.getHttpContentType());
        httpRequest.setEntity(entity);
        httpRequest.setConfig(requestConfig);

        // 发送时添加请求头
        requestMessage.getAppProps().forEach((k, v) -> {
            // setHeader replaces any earlier header of the same name, so each app property key is
            // sent once.
            httpRequest.setHeader(k, v);
        });

        // try (client) closes the client on every exit, including the paths that throw.
        try (client) {
            HttpResponse resp = client.execute(httpRequest.build());

            // Only exactly 200 counts as success, so 201 or 204 fail as well.
            if (resp.getStatusLine().getStatusCode() != 200) {
                throw new ServiceException("SY99999999", "Post to sed server failed, status code=" + resp.getStatusLine().getStatusCode() + " response:" + resp.toString());
            }

            if (!sync) {
                return null;
            }

            HttpEntity respEntity = resp.getEntity();

            byte[] respBytes = EntityUtils.toByteArray(respEntity);

            Message message = new Message();
            message.setBody(respBytes);

            // 设置 resp 信息
            for (Header header : resp.getAllHeaders()) {
                // Every response header becomes an app property of the returned message.
                message.addAppProperty(header.getName(), header.getValue());
            }

            return message;

        } catch (ConnectException connectException) {
            // Connection failures are sorted into distinct error codes by substrings of the
            // exception message; anything that matches none of them gets the generic code.
            String errorMessage = connectException.getMessage();
            if (errorMessage.contains("Connection timed out")) {
                // 连接或读取超时，返回SY99999998这个错误码
                throw new ServiceException("SY99999998", errorMessage);
            } else if (errorMessage.contains("Connection refused")) {
                // 连接拒绝，返回SY99999995这个错误码
                throw new ServiceException("SY99999995", errorMessage);
            } else if (errorMessage.contains("Connection reset")) {
                // 连接重置，返回SY99999994这个错误码
                throw new ServiceException("SY99999994", errorMessage);
            } else if (errorMessage.contains("Connection abort ")) {
                // 连接中断，返回SY99999996这个错误码
                throw new ServiceException("SY99999996", errorMessage);
            } else {
                throw new ServiceException("SY99999999", errorMessage);
            }
        } catch (ServiceException e) {
            // ServiceException passes through unchanged, so the non-200 error above keeps its own
            // code instead of being wrapped again.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an I/O error while reading, is wrapped with the generic
            // code.
            throw new ServiceException("SY99999999", "Failed to do http, error:%s", e);
        }

    }
}
