/*
 * Feign HTTP client that takes over calls on methods annotated with DownStream and leaves every
 * other method to the superclass's load-balanced handling. For a DownStream method it finds the
 * downstream config by the annotation's service key and asks EventServiceMapping whether that
 * config's event id is served in this process. If it is, the request body is parsed into a Message
 * and run synchronously on the current handler context's executor, and the reply is serialized
 * back into a Feign Response. If not, the body is posted to the configured server address and the
 * HTTP reply becomes the Response. In both directions the "v" header names the body format.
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
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.server.Executor;
import com.alreren.eventkit.kit.server.mapping.EventServiceMapping;
import com.alreren.eventkit.kit.utils.HttpUtil;

import feign.Client;
import feign.MethodMetadata;
import feign.Request;
import feign.RequestTemplate;
import feign.Response;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

public class FeignClient extends LoadBalancerFeignClient {

    private final ServiceConfigsProperties config;

    public FeignClient(Client delegate, CachingSpringLoadBalancerFactory lbClientFactory, SpringClientFactory clientFactory, ServiceConfigsProperties config) {
        super(delegate, lbClientFactory, clientFactory);
        this.config = config;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        RequestTemplate requestTemplate = request.requestTemplate();
        MethodMetadata methodMetadata = requestTemplate.methodMetadata();
        Method method = methodMetadata.method();

        DownStream downStream  = AnnotationUtils.getAnnotation(method, DownStream.class);
        // Methods without DownStream keep the standard load-balanced path of the superclass.
        if (downStream == null){
            return super.execute(request, options);
        }

        // Local call or network call
        if (!isLocalCall(downStream)) {
            return handleMeshCall(request, options);
        }

        return handleLocalCall(request);
    }

    /**
     * Each timeout header value overwrites the 30000 ms default in turn, so with values "5000" and
     * "8000" the wait is 8000 ms. That single value bounds connecting, leasing a pooled connection
     * and reading. A non-numeric value makes parseInt throw NumberFormatException.
     */
    private Response handleMeshCall(Request request, Request.Options options) throws IOException {
        int timeout = 30 * 1000;
        for (String time : request.headers().get("timeout")) {
            timeout = Integer.parseInt(time);
        }
        //构造请求
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();

        ByteArrayEntity entity = new ByteArrayEntity(request.body());

        HttpPost httpPost = new HttpPost(config.getServerAddress() + "/v1/send-request-reply-msg");
        httpPost.setEntity(entity);

        // setHeader replaces earlier values of the same name, so only the last value of a
        // multi-valued header is sent.
        for (String key : request.headers().keySet()) {
            for (String headerValue : request.headers().get(key)) {
                httpPost.setHeader(key, headerValue);
            }
        }

        // HTTP call execution结果
        httpPost.setConfig(requestConfig);
        HttpResponse httpResp = HttpUtil.httpExecute(httpPost);

        // Each response header name maps to a one-element list, so a name repeated in the reply
        // keeps only its last value.
        Map<String, Collection<String>> headers = new HashMap<>();
        for (Header header : httpResp.getAllHeaders()) {
            headers.put(header.getName(), Collections.singletonList(header.getValue()));
        }
        // The whole reply entity is read into memory, and the status and reason pass through
        // unchanged for FeignDecoder to check.
        return Response.builder()
                .status(httpResp.getStatusLine().getStatusCode())
                .reason(httpResp.getStatusLine().getReasonPhrase())
                .headers(headers)
                .request(request)
                .body(EntityUtils.toByteArray(httpResp.getEntity())).build();
    }

    /**
     * True when the event id configured for the annotation's service key is one that
     * EventServiceMapping matches. The service key must have an entry in the downstream config
     * map.
     */
    private boolean isLocalCall(DownStream downStream) {
        String serviceKey = downStream.serviceKey();
        DownStreamConfig downStreamConfig = config.getDownStream().get(serviceKey);
        return EventServiceMapping.isMatched(downStreamConfig.getEventId());
    }

    /**
     * Requires a handler context with an executor on the current thread; otherwise the call fails
     * with ServiceException.
     */
    private Response handleLocalCall(Request request) {
        //5-1. Verify that the callback handler is not empty
        HandlerContext context = HandlerContext.getContext();
        Executor callbackExecutor = null == context ? null : context.getExecutor();
        if (null == callbackExecutor) {
            throw new ServiceException("CallbackExecutor is empty, cannot execute macro call");
        }
        // 5-2 parse request
        Message requestMessage = this.parseReq(request);
        // Runs the handler in-process on this thread and blocks until it returns the reply
        // message.
        Message responseMessage = callbackExecutor.execute(requestMessage);
        // The executor clears the thread's context when it is done, so the caller's is put back.
        HandlerContext.setContext(context);
        ProtoMessage protoMessage = ProtoMsgConvet.msg2ProtoMsg(responseMessage);
        String version;
        byte[] responseBytes;
        // The reply format follows this server's protocol level, not the request's. Level 2 or
        // higher gives the binary form with "v: 2", and a lower level gives the UTF-8 string form
        // with "v: 1"; FeignDecoder reads the body back by that header.
        if (Server.getInstance().getProtocolLevel() >= 2) {
            responseBytes = ProtoMessageSerializer.protoMsg2Bytes(protoMessage, null);
            version = "2";
        } else {
            responseBytes = ProtoMessageSerializer.protoMsg2String(protoMessage, null).getBytes(StandardCharsets.UTF_8);
            version = "1";
        }
        Map<String, Collection<String>> headers = new HashMap<>();
        headers.put("v", Collections.singletonList(version));
        // Status 200 is required, because FeignDecoder rejects any other status for DownStream
        // methods.
        return Response.builder().body(responseBytes)
                .headers(headers)
                .request(request)
                .status(200).build();

    }

    /**
     * A "v" value ending in "2", in any case, selects the binary form. Any other value, including
     * the empty string returned for a missing header, selects UTF-8 text.
     */
    private Message parseReq(Request request) {
        String version = getVersion(request);
        byte[] bytes = request.body();
        ProtoMessage protoMessage;
        if (StringUtils.endsWithIgnoreCase(version, "2")) {
            protoMessage = ProtoMessageSerializer.bytes2ProtoMsg(bytes);
        } else {
            protoMessage = ProtoMessageSerializer.string2ProtoMsg(new String(bytes, StandardCharsets.UTF_8));
        }
        return ProtoMsgConvet.protoMsg2msg(protoMessage);
    }

    private String getVersion(Request request) {
        Map<String, Collection<String>> headers = request.headers();
        if (!headers.containsKey("v")) {
            return "";
        }
        Collection<String> values = headers.get("v");
        // Only the first value of the header is used.
        return (String) values.toArray()[0];
    }
}
