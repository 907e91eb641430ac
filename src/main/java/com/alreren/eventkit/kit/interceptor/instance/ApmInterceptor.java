/*
 * Times how long the local handler spends on a request and writes one server-side APM record for
 * each local call. preHandle stamps the request with the current wall-clock time in microseconds,
 * stored as an app property. postHandle reads that stamp back from the same request and subtracts
 * it from the current time. It then logs the result together with the span IDs and the handler
 * context's location fields. Both hooks do nothing without a handler context, a request or a
 * config, when APM is explicitly disabled, or unless isLocalCall is exactly "1".
 */
package com.alreren.eventkit.kit.interceptor.instance;

import com.alreren.eventkit.common.apm.ApmLogger;
import com.alreren.eventkit.common.apm.ApmRecord;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.contexts.SpanContext;
import com.alreren.eventkit.kit.interceptor.Interceptor;

import io.jsonwebtoken.lang.Strings;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApmInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(ApmInterceptor.class);

    @Override
    public void preHandle(Message request) {
        HandlerContext handlerContext = HandlerContext.getContext();
        // With no handler context for this thread, or a null request, the request is not stamped.
        if (null == handlerContext || null == request) {
            // skip
            return;
        }
        ServiceConfigsProperties serviceConfigsProperties = handlerContext.getServiceConfigsProperties();
        // A missing apm section counts as enabled. Only an apm section whose enable flag is false
        // turns the hook off.
        if (null == serviceConfigsProperties
                || (null != serviceConfigsProperties.getApm() && !serviceConfigsProperties.getApm().isEnable())) {
            // skip
            return;
        }

        // The stamp lives on the request itself, so postHandle has to receive the same Message
        // that preHandle stamped.
        if ("1".equals(request.getAppPropertyIgnoreCase("isLocalCall"))) {
            // Wall-clock microseconds since the epoch, for example "1797526375000000".
            String srStartTimestampString = ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now()) + "";
            request.addAppProperty("_SR_START_TIMESTAMP", srStartTimestampString);
        }
    }

    @Override
    public void postHandle(Message request, Message response) {
        HandlerContext handlerContext = HandlerContext.getContext();
        if (null == handlerContext || null == request) {
            // skip
            return;
        }
        ServiceConfigsProperties serviceConfigsProperties = handlerContext.getServiceConfigsProperties();
        if (null == serviceConfigsProperties
                || (null != serviceConfigsProperties.getApm() && !serviceConfigsProperties.getApm().isEnable())) {
            // skip
            return;
        }

        if ("1".equals(request.getAppPropertyIgnoreCase("isLocalCall"))) {
            // Without a span context there is no trace or span ID to record, so the record is
            // dropped and only an error is logged.
            if (null == handlerContext.getSpanContext()) {
                logger.error("Cannot found span contexts in handler contexts");
                return;
            }
            SpanContext spanContext = handlerContext.getSpanContext();
            String srStartTimestampString = request.getAppPropertyIgnoreCase("_SR_START_TIMESTAMP");
            // A missing or blank stamp means preHandle never stamped this request, so no duration
            // can be computed.
            if (!Strings.hasText(srStartTimestampString)) {
                logger.error("Cannot found the SR(server receive) start timestamp");
                return;
            }
            // A stamp of 1000000 read back when the clock says 1002500 gives a duration of 2500
            // microseconds. A non-numeric stamp makes parseLong throw NumberFormatException.
            long srStartTimestamp = Long.parseLong(srStartTimestampString);

            // The start timestamp is the same wall-clock value as above, and the source service is
            // this service's own ID. Attach is Base64 of "packetSize:N", where N is the request
            // body length in bytes, or 0 for a null body.
            ApmLogger.getInstance().doApmLogging(
                    ApmRecord.build()
                            .setLogType("s")
                            .setStartTimestamp(srStartTimestamp)
                            .setDurationMicroseconds(ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now()) - srStartTimestamp)
                            .setTraceID(spanContext.getTraceId())
                            .setSpanID(spanContext.getSpanId())
                            .setParentSpanID(spanContext.getParentSpanId())
                            .setOrg(handlerContext.getOrg())
                            .setAz(handlerContext.getAz())
                            .setSu(handlerContext.getSu())
                            .setWks(handlerContext.getWks())
                            .setEnv(handlerContext.getEnv())
                            .setNodeID(handlerContext.getNodeID())
                            .setServiceID(handlerContext.getServiceID())
                            .setInstanceID(handlerContext.getInstanceID())
                            .setTopicID(request.getMsgTopicId())
                            .setSrcServiceID(handlerContext.getServiceID())
                            .setErrorCode("")
                            .setErrorMsg("")
                            .setAttach(Base64.getEncoder().encodeToString(String.format("packetSize:%d", null == request.getBody() ? 0 : request.getBody().length).getBytes(StandardCharsets.UTF_8)))
            );
        }
    }

    @Override
    public String name() {
        // InterceptorAutoConfiguration registers this interceptor under this key.
        return "APM";
    }
}
