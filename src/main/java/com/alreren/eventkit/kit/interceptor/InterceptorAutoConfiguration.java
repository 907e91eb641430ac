package com.alreren.eventkit.kit.interceptor;

import com.alreren.eventkit.common.apm.ApmLogger;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.interceptor.instance.ApmInterceptor;
import com.alreren.eventkit.kit.interceptor.instance.AuditInterceptor;
import com.alreren.eventkit.kit.interceptor.instance.ClientReceiveInterceptor;
import com.alreren.eventkit.kit.interceptor.instance.DxcTransactionsInterceptor;
import com.alreren.eventkit.kit.interceptor.instance.LoggingInterceptor;
import com.alreren.eventkit.kit.interceptor.instance.ServerResponseInterceptor;
import com.alreren.eventkit.kit.interceptor.instance.TraceInterceptor;
import com.alreren.eventkit.kit.jwt.JwtVerifier;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Fills interceptorCache once the application has started, keyed by each interceptor's name().
 */
public class InterceptorAutoConfiguration implements ApplicationListener<ApplicationStartedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(InterceptorAutoConfiguration.class);

    /**
     * The APM file is rotated after this many lines.
     */
    private static final long APM_FILE_LINE_LIMIT = 100000;

    /**
     * Static and shared across threads. Lookups by name find nothing until the started event has
     * fired.
     */
    public static Map<String, Interceptor> interceptorCache = new ConcurrentHashMap<>();

    @Autowired
    private ServiceConfigsProperties config;

    @Override
    public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {
        // APM records go next to the service log, to <logFileRootPath>/<INSTANCE_ID>/apm.log. As in
        // ApmInterceptor, an absent apm section counts as enabled.
        if (null == config.getApm() || config.getApm().isEnable()) {
            try {
                ApmLogger.getInstance().init(Paths.get(config.getLog().getLogFileRootPath(),
                        System.getenv("INSTANCE_ID"), "apm.log").toString(), APM_FILE_LINE_LIMIT);
            } catch (Exception e) {
                logger.error("init APM log fail, error:{}", e.getMessage());
            }
        }
        // The JWT certificate server.crt is read from the default directory. Without it AUDIT
        // records the user as unknown.
        try {
            JwtVerifier.initJwt();
        } catch (ServiceException e) {
            logger.warn("init JWT public key fail, error:{}", e.getMessage());
        }

        // once container init, load built-in and custom interceptor instances
        ApmInterceptor apmInterceptor = new ApmInterceptor();
        AuditInterceptor auditInterceptor = new AuditInterceptor();
        ClientReceiveInterceptor clientReceiveInterceptor = new ClientReceiveInterceptor();
        LoggingInterceptor loggingInterceptor = new LoggingInterceptor(config);
        ServerResponseInterceptor serverResponseInterceptor = new ServerResponseInterceptor(config);
        TraceInterceptor traceInterceptor = new TraceInterceptor();
        DxcTransactionsInterceptor dxcTransactionsInterceptor = new DxcTransactionsInterceptor();
        // Built-ins go in first, so an Interceptor bean that reuses one of their names fails
        // startup below. Entries of an earlier context in this JVM are dropped first.
        interceptorCache.clear();
        interceptorCache.put(apmInterceptor.name(), apmInterceptor);
        interceptorCache.put(auditInterceptor.name(), auditInterceptor);
        interceptorCache.put(clientReceiveInterceptor.name(), clientReceiveInterceptor);
        interceptorCache.put(loggingInterceptor.name(), loggingInterceptor);
        interceptorCache.put(serverResponseInterceptor.name(), serverResponseInterceptor);
        interceptorCache.put(traceInterceptor.name(), traceInterceptor);
        interceptorCache.put(dxcTransactionsInterceptor.name(), dxcTransactionsInterceptor);

        ConfigurableApplicationContext context = applicationStartedEvent.getApplicationContext();
        Map<String, Interceptor> interceptors = context.getBeansOfType(Interceptor.class);
        for (Interceptor interceptor : interceptors.values()) {
            // A name clash between beans, or with a built-in, throws ServiceException rather than
            // replacing the earlier entry. Entries put before the throw stay in the cache.
            if (interceptorCache.containsKey(interceptor.name())) {
                throw new ServiceException("has container this interceptor, maskName:" + interceptor.name());
            }

            interceptorCache.put(interceptor.name(), interceptor);
        }
    }
}
