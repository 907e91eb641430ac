/*
 * When the Spring application has started, fills a static registry of wrappers keyed by their
 * name(). Four built-in wrappers are registered first, then every Wrapper bean from the context. A
 * bean whose name is already taken throws ServiceException, which is how a bean is prevented from
 * replacing a built-in or another bean.
 */
package com.alreren.eventkit.kit.wrapper;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.wrapper.instance.AddressingWrapper;
import com.alreren.eventkit.kit.wrapper.instance.ApmWrapper;
import com.alreren.eventkit.kit.wrapper.instance.LoggingWrapper;
import com.alreren.eventkit.kit.wrapper.instance.TraceWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

public class WrapperAutoConfiguration implements ApplicationListener<ApplicationStartedEvent> {


    /**
     * Static and shared, so it is empty until the started event fires; lookups before startup find
     * nothing.
     */
    public static Map<String, Wrapper> wrapperCache = new ConcurrentHashMap<String, Wrapper>();

    @Override
    public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {

        AddressingWrapper addressingWrapper = new AddressingWrapper();
        ApmWrapper apmWrapper = new ApmWrapper();
        LoggingWrapper loggingWrapper = new LoggingWrapper();
        TraceWrapper traceWrapper = new TraceWrapper();

        // Built-ins go in first, so a bean returning "ADDRESSING", "APM", "LOGGING" or "TRACE"
        // from name() collides with them below.
        wrapperCache.put(addressingWrapper.name(),addressingWrapper);
        wrapperCache.put(apmWrapper.name(),apmWrapper);
        wrapperCache.put(loggingWrapper.name(),loggingWrapper);
        wrapperCache.put(traceWrapper.name(),traceWrapper);

        ConfigurableApplicationContext context = applicationStartedEvent.getApplicationContext();
        Map<String,Wrapper> wrappers = context.getBeansOfType(Wrapper.class);

        wrappers.values().forEach(wrapper -> {
            // Duplicates are rejected rather than overwritten, so two beans with the same name()
            // fail on the second one seen.
            if (wrapperCache.containsKey(wrapper.name())){
                throw new ServiceException("has container this wrapper, wrapperName:"+wrapper.name());
            } else {
                wrapperCache.put(wrapper.name(),wrapper);
            }
        });
    }
}
