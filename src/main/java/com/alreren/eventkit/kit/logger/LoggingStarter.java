/*
 * Runs while Spring Boot prepares the environment, before the context is built, and turns the
 * service's log config into Spring Boot logging properties. The config is read through
 * OriginConfigLoader, converted to logging.* keys and added as the first property source, so it
 * overrides the same keys from application files and other sources. The instance ID must be set in
 * the INSTANCE_ID environment variable.
 */
package com.alreren.eventkit.kit.logger;

import com.alreren.eventkit.common.config.LogConfig;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.config.loader.OriginConfigLoader;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.logging.LogLevel;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.util.StringUtils;

public class LoggingStarter implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

    /**
     * Spring Boot's LoggingApplicationListener runs at HIGHEST_PRECEDENCE + 20, so + 19 adds these
     * properties just before logging is set up.
     */
    private static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 19;

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {

        ConfigurableEnvironment env = event.getEnvironment();
        String mode = System.getenv("mode");
        // Any mode ending in "standard", in any letter case, leaves logging to LoggerInitializer.
        // An unset mode passes.
        if (StringUtils.endsWithIgnoreCase(mode, "standard")) {
            return;
        }

        startLog(env);
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    private void startLog(final ConfigurableEnvironment env) {
        OriginConfigLoader loader = new OriginConfigLoader(env);
        LogConfig logConfig = loader.log();

        /**
         * Set variables for logback
         */
        Map<String, Object> map = new HashMap<>();
        map.put("logging.file.name", fileName(logConfig));
        map.put("logging.level", level(logConfig));
        map.put("logging.file.max-size", maxSize(logConfig));
        map.put("logging.file.max-history", maxHistory(logConfig));
        map.put("logging.file.total-size-cap", totalSizeCap(logConfig));

        MutablePropertySources sources = env.getPropertySources();
        MapPropertySource logSource = new MapPropertySource("logConfigSource", map);
        sources.addFirst(logSource);
    }

    private String maxSize(LogConfig logConfig) {
        int maxSize = logConfig.getMaxSize();
        // Example: 100 becomes "100MB".
        return String.format("%sMB", maxSize);
    }

    /**
     * 省略单位 d
     */
    private Integer maxHistory(LogConfig logConfig) {
        return logConfig.getMaxDays();
    }

    /**
     * 省略单位 MB
     */
    private String totalSizeCap(LogConfig logConfig) {
        // Example: maxSize 100 and maxBackups 10 give "1000MB".
        return String.format("%sMB", logConfig.getMaxSize() * logConfig.getMaxBackups());
    }

    private String fileName(LogConfig logConfig) {
        String instanceId = System.getenv("INSTANCE_ID");
        // An unset or empty INSTANCE_ID throws ServiceException; since the file name is built
        // first, no property is added in that case.
        if (StringUtils.isEmpty(instanceId)) {
            throw new ServiceException("SY99999999", "cannot found `%s` from environment", "INSTANCE_ID");
        }

        if (logConfig.getLogFileRootPath().endsWith("/")) {
            return String.format("%s%s/%s", logConfig.getLogFileRootPath(), instanceId, logConfig.getLogFile());
        }
        return String.format("%s/%s/%s", logConfig.getLogFileRootPath(), instanceId, logConfig.getLogFile());
    }

    private Map<String, LogLevel> level(LogConfig logConfig) {
        LogLevel logLevel;
        // Matching is exact and case-sensitive, so "DEBUG", "trace" or any unknown value falls
        // back to INFO; a null level throws NullPointerException at the switch.
        switch (logConfig.getLogLevel()) {
            case "debug":
                logLevel = LogLevel.DEBUG;
                break;
            case "warn":
                logLevel = LogLevel.WARN;
                break;
            case "error":
                logLevel = LogLevel.ERROR;
                break;
            case "fatal":
                logLevel = LogLevel.FATAL;
                break;
            default:
                logLevel = LogLevel.INFO;
                break;
        }

        Map<String, LogLevel> result = new HashMap<>();
        // Only the root logger's level is set.
        result.put("root", logLevel);
        return result;
    }
}
