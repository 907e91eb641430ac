/*
 * Records a client-side APM span around a local request. before stores a start time in
 * microseconds in the handler context. after computes the duration, reads error code and message
 * from the response header, and sends one ApmRecord built from the context's span and service
 * fields to ApmLogger. Both methods skip when options are missing, the call is not local, or APM
 * is not enabled in the service configs. after also skips when no start time was stored, so the
 * two calls must share the same context.
 */
package com.alreren.eventkit.kit.wrapper.instance;

import com.alreren.eventkit.common.apm.ApmLogger;
import com.alreren.eventkit.common.apm.ApmRecord;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.utils.CommonUtils;
import com.alreren.eventkit.kit.client.RequestOptions;
import com.alreren.eventkit.kit.client.ResponseMeta;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.contexts.SpanContext;
import com.alreren.eventkit.kit.wrapper.Wrapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApmWrapper implements Wrapper {

    private static final Logger logger = LoggerFactory.getLogger(ApmWrapper.class);

    @Override
    public HandlerContext before(HandlerContext handlerContext, Object request, Object opts) {
        if (null == opts) {
            logger.info("APM-before:options is empty, skip APM logging!");
            return handlerContext;
        }

        RequestOptions requestOptions = (RequestOptions) opts;
        if (! requestOptions.isLocalCall()) {
            logger.debug("The request is not local call, skip APM logging!");
            return handlerContext;
        }

        // handlerContext is not null-checked in before, unlike in after.
        ServiceConfigsProperties serviceConfigsProperties = handlerContext.getServiceConfigsProperties();
        if (null == serviceConfigsProperties || null == serviceConfigsProperties.getApm() || !serviceConfigsProperties.getApm().isEnable()) {
            logger.debug("The APM is disable,skip APM logging!");
            return handlerContext;
        }

        // Wall-clock microseconds since the epoch, so the record's start time is a real time.
        long csStartTimestamp = ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now());
        // This is the shared state that after reads; if before was skipped it stays zero.
        handlerContext.setCsStartTimestamp(csStartTimestamp);
        return handlerContext;
    }

    @Override
    public HandlerContext after(HandlerContext handlerContext, Object request, Object responseMeta, Object opts) {
        if (null == opts) {
            logger.info("APM-after:options is empty, skip APM logging!");
            return handlerContext;
        }

        RequestOptions requestOptions = (RequestOptions) opts;
        if (! requestOptions.isLocalCall()) {
            logger.debug("The request is not local call, skip APM logging!");
            return handlerContext;
        }

        if (null == handlerContext) {
            throw new ServiceException("SY99999999","Cannot found handler context!");
        }

        // The span check comes before the APM-enabled check, so a missing span throws even when
        // APM is off.
        if(null == handlerContext.getSpanContext()) {
            throw new ServiceException("SY99999999","Cannot found span contexts in handler context!");
        }
        SpanContext spanContext = handlerContext.getSpanContext();

        ServiceConfigsProperties serviceConfigsProperties = handlerContext.getServiceConfigsProperties();
        if (null == serviceConfigsProperties || null == serviceConfigsProperties.getApm() || !serviceConfigsProperties.getApm().isEnable()) {
            logger.debug("The APM is disable,skip APM logging!");
            return handlerContext;
        }

        String errorCode = "";
        String errorMessage = "";

        long csStartTime = handlerContext.getCsStartTimestamp();
        // Zero means before never stored a time, for example because APM was enabled only after
        // before ran; logging then would give a meaningless duration.
        if (0 == csStartTime) {
            logger.info("client start timestamp is empty, skip APM logging");
            return handlerContext;
        }

        // Each field is read from either of two header names; without a response both stay empty
        // strings.
        if(null != responseMeta) {
            ResponseMeta responseMetaObj = (ResponseMeta)responseMeta;
            errorCode = CommonUtils.getEither(responseMetaObj.header(),
                    "retErrCode",
                    "RetMsgCode");
            errorMessage = CommonUtils.getEither(responseMetaObj.header(),
                    "retErrMsg",
                    "RetMessage"
            );
        }

        // The duration is now minus the start, in microseconds. A start of 1,000,000 and a now of
        // 1,250,000 give 250,000. Log type "c" marks the record as the client side, and the source
        // service is the handler's own service ID.
        ApmLogger.getInstance().doApmLogging(ApmRecord.build()
                .setLogType("c")
                .setStartTimestamp(csStartTime)
                .setDurationMicroseconds(ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now()) - csStartTime)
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
                .setTopicID(requestOptions.getEventID())
                .setSrcServiceID(handlerContext.getServiceID())
                .setErrorCode(errorCode)
                .setErrorMsg(errorMessage)
                .setAttach(Base64.getEncoder().encodeToString(String.format("packetSize:%d",0).getBytes(StandardCharsets.UTF_8)))
        );


        return handlerContext;
    }

    @Override
    public String name() {
        return "APM";
    }
}
