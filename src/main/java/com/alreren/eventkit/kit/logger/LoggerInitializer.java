/*
 * Rebuilds the Logback root logger in code once Spring has set this bean's properties, unless the
 * service asks for its original configuration. It resets the logger context, then attaches a daily
 * rolling file appender and, when console output is on, a console appender, both using the same
 * JSON-shaped pattern. The log file sits under the configured root path in a folder named after
 * the service instance ID.
 */
package com.alreren.eventkit.kit.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.alreren.eventkit.common.config.LogConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class LoggerInitializer implements InitializingBean {

    private final ServiceConfigsProperties serviceConfigsProperties;

    /**
     * MDC values are printed raw between the dateTime and thread fields with no separator, so a
     * set value must carry its own leading comma and key to keep the JSON shape; unset keys print
     * nothing. The Z is literal text; the time is in the JVM's default zone.
     */
    private static final String DEFAULT_PATTERN_LAYOUT = "{\"dateTime\":\"%d{yyyy-MM-dd'T'HH:mm:ss.SSS'Z'}\"%X{traceId}%X{spanId}%X{parentSpanId}%X{user}%X{operator}%X{operatorLevel}%X{logtype}%X{org}%X{request}%X{response}%X{errorCode}%X{errorMsg},\"thread\":\"[%thread]\",\"level\":\"%level\",\"logger\":\"%logger{50}\",\"msg\":\"%msg\"}%n";

    public LoggerInitializer(ServiceConfigsProperties serviceConfigsProperties) {
        this.serviceConfigsProperties = serviceConfigsProperties;

    }


    @Override
    public void afterPropertiesSet() {

        // With the original config flag set, Logback keeps whatever setup it already has.
        if (serviceConfigsProperties.isOriginConfig()) {
            return;
        }

        LoggerContext logCtx =  (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger logger = logCtx.getLogger(Logger.ROOT_LOGGER_NAME);

        // init logger config
        LogConfig logConfig = serviceConfigsProperties.getLog();

        // formatter log file path
        String logFileFullPath;
        // Root /var/log/ or /var/log with instance a1 and file app.log both give
        // /var/log/a1/app.log.
        if (logConfig.getLogFileRootPath().endsWith("/")) {
            logFileFullPath = String.format("%s%s/%s", logConfig.getLogFileRootPath(),  serviceConfigsProperties.getService().getInstanceID(), logConfig.getLogFile());
        }
        else {
            logFileFullPath = String.format("%s/%s/%s", logConfig.getLogFileRootPath(), serviceConfigsProperties.getService().getInstanceID(), logConfig.getLogFile());
        }

        // Logged before the reset, so it still goes to the appenders configured earlier.
        logger.info("log file path:{}, log config:{}", logFileFullPath, logConfig);


        //console log encoder
        PatternLayoutEncoder consoleLogEncoder = new PatternLayoutEncoder();
        consoleLogEncoder.setContext(logCtx);
        consoleLogEncoder.setPattern(DEFAULT_PATTERN_LAYOUT);
        consoleLogEncoder.start();

        // Reset drops earlier appenders and settings, so the appenders attached below replace
        // them.
        logCtx.reset();


        PatternLayoutEncoder fileLogEncoder = new PatternLayoutEncoder();
        fileLogEncoder.setContext(logCtx);
        fileLogEncoder.setPattern(DEFAULT_PATTERN_LAYOUT);
        fileLogEncoder.start();

        // file log
        RollingFileAppender logFileAppender = new RollingFileAppender();
        logFileAppender.setContext(logCtx);
        logFileAppender.setName("logFile");
        logFileAppender.setEncoder(fileLogEncoder);
        logFileAppender.setAppend(true);
        logFileAppender.setFile(logFileFullPath);

        TimeBasedRollingPolicy logFileTimeBasedPolicy = new TimeBasedRollingPolicy();
        logFileTimeBasedPolicy.setContext(logCtx);
        logFileTimeBasedPolicy.setParent(logFileAppender);
        // %d with no pattern rolls daily, naming old files like app.log.yyyy-MM-dd.
        logFileTimeBasedPolicy.setFileNamePattern(logFileFullPath +".%d");
        logFileTimeBasedPolicy.setMaxHistory(logConfig.getMaxDays());
        // The total cap is maxSize times maxBackups in MB, e.g. 100 and 10 give 1000MB.
        logFileTimeBasedPolicy.setTotalSizeCap(FileSize.valueOf(String.format("%sMB", logConfig.getMaxSize() * logConfig.getMaxBackups())));

        // The policy is started first because a rolling file appender will not start with an
        // unstarted triggering policy.
        logFileTimeBasedPolicy.start();
        logFileAppender.setRollingPolicy(logFileTimeBasedPolicy);
        logFileAppender.start();

        logger.setAdditive(false);
        // The level is fixed at INFO here, whatever level the config holds.
        logger.setLevel(Level.INFO);

        if (logConfig.isConsole()) {
            //console log
            ConsoleAppender logConsoleAppender = new ConsoleAppender();
            logConsoleAppender.setContext(logCtx);
            logConsoleAppender.setName("console");
            logConsoleAppender.setEncoder(consoleLogEncoder);
            logConsoleAppender.start();

            logger.addAppender(logConsoleAppender);
        }


        // The file appender is attached in every case; the console one only when enabled.
        logger.addAppender(logFileAppender);


    }

}
