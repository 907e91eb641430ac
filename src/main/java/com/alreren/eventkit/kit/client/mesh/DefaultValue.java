/*
 * Defaults that DefaultRequest.build and DefaultResponse.build put into new options: zero retries,
 * a 30 second timeout, and JSON for every request and response codec. They also set a
 * DefaultBackoff and a NeverRetry instance and the default interceptor and wrapper name lists.
 */
package com.alreren.eventkit.kit.client.mesh;

import com.alreren.eventkit.kit.client.Backoff;
import com.alreren.eventkit.kit.client.Retry;
import com.alreren.eventkit.kit.client.backoff.DefaultBackoff;
import com.alreren.eventkit.kit.client.retry.NeverRetry;
import com.alreren.eventkit.kit.enums.CodecType;

import java.time.Duration;

public class DefaultValue {
    public static final int DEFAULT_RETRIES = 0;
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
    public static final CodecType DEFAULT_REQUEST_ENCODER = CodecType.JSON;
    public static final CodecType DEFAULT_REQUEST_DECODER = CodecType.JSON;
    public static final CodecType DEFAULT_RESPONSE_ENCODER = CodecType.JSON;
    public static final CodecType DEFAULT_RESPONSE_DECODER = CodecType.JSON;

    /**
     * One Backoff instance and one Retry instance are created when the class loads and are set on
     * every request built by DefaultRequest.build.
     */
    public static final Backoff DEFAULT_BACKOFF = new DefaultBackoff();
    public static final Retry DEFAULT_RETRY = new NeverRetry();

    public static final String[] DEFAULT_REQUEST_INTERCEPTORS = new String[]{"CLIENT-RECEIVE"};
    public static final String[] DEFAULT_REQUEST_WRAPPERS = new String[]{"APM", "LOGGING", "TRACE", "ADDRESSING"};
}
