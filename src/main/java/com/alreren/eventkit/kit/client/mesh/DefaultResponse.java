/*
 * Pairs a response body with ResponseOptions and answers encoder() and decoder() from those
 * options. build() attaches options with a JSON encoder and decoder. The implicit public
 * constructor attaches none, so encoder() and decoder() throw NullPointerException until
 * setResponseOptions is called.
 */
package com.alreren.eventkit.kit.client.mesh;

import com.alreren.eventkit.kit.client.Response;
import com.alreren.eventkit.kit.client.ResponseOptions;
import com.alreren.eventkit.kit.enums.CodecType;

public class DefaultResponse implements Response {
    private Object body;
    private ResponseOptions responseOptions;

    @Override
    public Object body() {
        return body;
    }

    @Override
    public CodecType encoder() {
        return responseOptions.getEncoder();
    }

    @Override
    public CodecType decoder() {
        return responseOptions.getDecoder();
    }

    @Override
    public ResponseOptions responseOptions() {
        return responseOptions;
    }

    public DefaultResponse setBody(Object body) {
        this.body = body;
        return this;
    }

    /**
     * The options are replaced wholesale, so passing a fresh ResponseOptions.build() here loses
     * the JSON codecs that build() set.
     */
    public DefaultResponse setResponseOptions(ResponseOptions responseOptions) {
        this.responseOptions = responseOptions;
        return this;
    }

    public static DefaultResponse build() {
        DefaultResponse defaultResponse = new DefaultResponse();
        ResponseOptions responseOptions = new ResponseOptions();
        responseOptions.setEncoder(DefaultValue.DEFAULT_RESPONSE_ENCODER);
        responseOptions.setDecoder(DefaultValue.DEFAULT_RESPONSE_DECODER);
        defaultResponse.setResponseOptions(responseOptions);
        return defaultResponse;
    }
}
