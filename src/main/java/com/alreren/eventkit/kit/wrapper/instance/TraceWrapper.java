/*
 * Starts a child span for an outgoing request. before copies the handler context and its span
 * context into new objects, generates a new span ID, and makes the previous span ID the parent.
 * Callers must use the returned context, since the one passed in is left unchanged. after returns
 * its input as is.
 */
package com.alreren.eventkit.kit.wrapper.instance;

import com.alreren.eventkit.common.utils.SerialNoGenerator;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.contexts.SpanContext;
import com.alreren.eventkit.kit.wrapper.Wrapper;

import org.springframework.beans.BeanUtils;

public class TraceWrapper implements Wrapper {
    @Override
    public HandlerContext before(HandlerContext handlerContext, Object request, Object opts) {
        HandlerContext context = new HandlerContext();
        SpanContext spanContext = new SpanContext();
        // This is a shallow property copy. It also copies the original span context reference,
        // which is replaced at the end. It expects both the handler context and its span context
        // to be present.
        BeanUtils.copyProperties(handlerContext,context);
        BeanUtils.copyProperties(handlerContext.getSpanContext(),spanContext);

        // The new span ID is generated from "1" and the context's org, wks, env, su and instance
        // ID.
        String spanId = SerialNoGenerator.generateSerialNo("1",context.getOrg(),context.getWks(),context.getEnv(),context.getSu(),context.getInstanceID());
        // Read from the copy before it is overwritten, so the parent is the caller's span ID.
        String parentSpanId = spanContext.getSpanId();
        spanContext.setSpanId(spanId);
        spanContext.setParentSpanId(parentSpanId);
        context.setSpanContext(spanContext);
        return context;
    }

    @Override
    public HandlerContext after(HandlerContext handlerContext, Object request, Object responseMeta, Object opts) {
        return handlerContext;
    }

    @Override
    public String name() {
        return "TRACE";
    }
}
