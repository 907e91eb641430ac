/*
 * Mutable trace state made up of trace, span and parent-span ids, a reply-to address and a
 * timeout. Each setter returns this, so values can be chained after build(), and
 * HandlerContext.Inject copies the ids into outgoing messages.
 */
package com.alreren.eventkit.kit.contexts;

import lombok.Getter;

@Getter
public class SpanContext {
    private String traceId;
    private String spanId;
    private String parentSpanId;
    private String replyToAddress;
    /**
     * An int field, so it reads 0 until setTimeoutMilliseconds is called.
     */
    private int timeoutMilliseconds;

    public SpanContext setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public SpanContext setSpanId(String spanId) {
        this.spanId = spanId;
        return this;
    }

    public SpanContext setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
        return this;
    }

    public SpanContext setReplyToAddress(String replyToAddress) {
        this.replyToAddress = replyToAddress;
        return this;
    }

    public SpanContext setTimeoutMilliseconds(int timeoutMilliseconds) {
        this.timeoutMilliseconds = timeoutMilliseconds;
        return this;
    }

    /**
     * Returns a new instance with every id null and the timeout 0.
     */
    public static SpanContext build() {
        return new SpanContext();
    }
}
