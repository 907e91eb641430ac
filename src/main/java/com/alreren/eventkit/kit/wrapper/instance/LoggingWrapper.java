/*
 * Logs requests and responses at debug level when the RequestOptions enable logging, and adds the
 * downstream time in milliseconds. before always stamps the start time on the context, whatever
 * the options, so it needs a non-null context. after measures from that stamp.
 */
package com.alreren.eventkit.kit.wrapper.instance;

import com.alreren.eventkit.kit.client.RequestOptions;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.alreren.eventkit.kit.wrapper.Wrapper;

import java.time.Duration;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingWrapper implements Wrapper {

    private static final Logger logger = LoggerFactory.getLogger(LoggingWrapper.class);

    @Override
    public HandlerContext before(HandlerContext handlerContext, Object request, Object opts) {
        if(opts instanceof RequestOptions requestOptions){
            if(requestOptions.isEnableLogging()){
                logger.debug("logging.before, request:[{}]", request);
            }
        }
        // Set even when logging is off, so after can still see a time if logging is turned on in
        // between.
        handlerContext.setDownstreamServiceLoggingStartTime(LocalDateTime.now());
        return handlerContext;
    }

    @Override
    public HandlerContext after(HandlerContext handlerContext, Object request, Object responseMeta, Object opts) {
        if(opts instanceof RequestOptions requestOptions){

            if(requestOptions.isEnableLogging()){
                if(handlerContext.getDownstreamServiceLoggingStartTime()!=null){
                    Duration costTime = Duration.between(handlerContext.getDownstreamServiceLoggingStartTime(),LocalDateTime.now());
                    // A call under one millisecond gives 0 and falls through to the line without
                    // the cost, as does a missing start time.
                    if(costTime.toMillis()>0){
                        logger.debug("logging.after, request:[{}]-responseMeta:[{}]-downstreamTimeCost(ms):[{}]", request,
                                responseMeta, costTime.toMillis());
                        return handlerContext;
                    }
                }
                logger.debug("logging.after, request:[{}]-responseMeta:[{}]", request,
                        responseMeta);
            }
        }
        return handlerContext;
    }

    @Override
    public String name() {
        return "LOGGING";
    }
}
