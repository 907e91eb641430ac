/*
 * Holds the codec types, header map and reply-to address attached to a response. The chained
 * setters each return this and store values as given, with no copying or checks, so anything unset
 * stays null. DefaultResponse.build sets both codecs to JSON and leaves header and replyToAddress
 * null.
 */
package com.alreren.eventkit.kit.client;

import com.alreren.eventkit.kit.enums.CodecType;

import java.util.Map;

public class ResponseOptions {
    private CodecType encoder;
    private CodecType decoder;
    private Map<String, String> header;
    private String replyToAddress;

    public ResponseOptions setEncoder(CodecType encoder) {
        this.encoder = encoder;
        return this;
    }

    public ResponseOptions setDecoder(CodecType decoder) {
        this.decoder = decoder;
        return this;
    }

    public ResponseOptions setHeader(Map<String, String> header) {
        this.header = header;
        return this;
    }

    public ResponseOptions setReplyToAddress(String replyToAddress) {
        this.replyToAddress = replyToAddress;
        return this;
    }

    public CodecType getEncoder() {
        return encoder;
    }

    public CodecType getDecoder() {
        return decoder;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public String getReplyToAddress() {
        return replyToAddress;
    }

    /**
     * The instance comes back with every field null.
     */
    public static ResponseOptions build() {
        return new ResponseOptions();
    }
}
