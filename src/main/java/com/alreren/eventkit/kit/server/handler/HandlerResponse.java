/*
 * Carries the status, headers and body a handler returns. The map and array are stored as given,
 * not copied.
 */
package com.alreren.eventkit.kit.server.handler;

import lombok.Getter;

import java.util.Map;

@Getter
public class HandlerResponse {
    private final int statusCode;
    private final Map<String, String> headers;
    private final byte[] body;

    public HandlerResponse(int statusCode, Map<String, String> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }
}
