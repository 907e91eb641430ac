/*
 * Pairs a request body with its RequestOptions and answers encoder() and decoder() from those
 * options. The constructor is private, so build() is the only way to get an instance. Each call to
 * build() starts from fresh options preset from DefaultValue: no retries, a 30 second timeout,
 * DefaultBackoff, NeverRetry, the default interceptor and wrapper names, and JSON in both
 * directions.
 */
package com.alreren.eventkit.kit.client.mesh;

import com.alreren.eventkit.kit.client.Request;
import com.alreren.eventkit.kit.client.RequestOptions;
import com.alreren.eventkit.kit.enums.CodecType;

public class DefaultRequest implements Request {
    private Object body;
    private RequestOptions requestOptions;

    private DefaultRequest() {
    }

    @Override
    public Object body() {
        return body;
    }

    @Override
    public CodecType encoder() {
        // This delegates to the options, so it throws NullPointerException after
        // setRequestOptions(null).
        return requestOptions.getEncoder();
    }

    @Override
    public CodecType decoder() {
        return requestOptions.getDecoder();
    }

    @Override
    public RequestOptions requestOptions() {
        return requestOptions;
    }

    public DefaultRequest setBody(Object body) {
        this.body = body;
        return this;
    }

    /**
     * The whole options object is replaced, so passing options from RequestOptions.build() drops
     * every default that build() set. To keep the defaults, change the object returned by
     * requestOptions() in place.
     */
    public DefaultRequest setRequestOptions(RequestOptions requestOptions) {
        this.requestOptions = requestOptions;
        return this;
    }

    public static DefaultRequest build() {
        DefaultRequest defaultRequest = new DefaultRequest();
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.setMaxRetryTimes(DefaultValue.DEFAULT_RETRIES);
        requestOptions.setTimeout(DefaultValue.DEFAULT_TIMEOUT);
        requestOptions.setBackoff(DefaultValue.DEFAULT_BACKOFF);
        requestOptions.setRetry(DefaultValue.DEFAULT_RETRY);
        requestOptions.setCallInterceptors(DefaultValue.DEFAULT_REQUEST_INTERCEPTORS);
        requestOptions.setCallWrappers(DefaultValue.DEFAULT_REQUEST_WRAPPERS);
        requestOptions.setEncoder(DefaultValue.DEFAULT_REQUEST_ENCODER);
        requestOptions.setDecoder(DefaultValue.DEFAULT_REQUEST_DECODER);
        defaultRequest.setRequestOptions(requestOptions);
        return defaultRequest;
    }
}
