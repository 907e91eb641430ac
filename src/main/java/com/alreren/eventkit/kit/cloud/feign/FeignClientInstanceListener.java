/*
 * Handles each Spring context refresh and, for per-client Feign child contexts, replaces the Feign
 * builder bean with one chosen from that client's downstream configuration. A client whose entry
 * has an enabled circuit breaker gets a HystrixFeign builder, and any other configured client gets
 * a plain Feign builder. Clients with no entry are left untouched.
 */
package com.alreren.eventkit.kit.cloud.feign;

import com.alreren.eventkit.common.config.CircuitBreakerConfig;
import com.alreren.eventkit.common.config.DownStreamConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;

import feign.Feign;
import feign.hystrix.HystrixFeign;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

public class FeignClientInstanceListener implements ApplicationListener<ContextRefreshedEvent> {

    private final ServiceConfigsProperties config;

    public FeignClientInstanceListener(ServiceConfigsProperties config) {
        this.config = config;
    }

    /**
     * Implement this interface to get access to the ApplicationContext
     * Only for AnnotationConfigApplicationContext
     * {@link AnnotationConfigApplicationContext}
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {

        ApplicationContext context = event.getApplicationContext();
        // Feign child contexts are recognised by the "FeignContext-" prefix on this name; every
        // other context is ignored.
        String displayName = context.getDisplayName();
        // 0.is it a feign call？Based on this prefix
        if (!displayName.startsWith("FeignContext-")) {
            return;
        }
        // 1. is it an AnnotationConfigApplicationContext？
        if (!(context instanceof AnnotationConfigApplicationContext)) {
            return;
        }
        // 2. parsing serviceKey
        String serviceName = displayName.replace("FeignContext-", "");

        // create Bean
        configHystrixBuilder(serviceName, (AnnotationConfigApplicationContext) context);
    }

    /**
     * Acts only when the service name is a key of the downstream config map. For example,
     * "FeignContext-orders" is handled only if "orders" is configured.
     */
    private void configHystrixBuilder(String serviceName, AnnotationConfigApplicationContext context) {
        if (!config.getDownStream().containsKey(serviceName)) {
            return;
        }
        DownStreamConfig downStreamConfig = config.getDownStream().get(serviceName);
        CircuitBreakerConfig circuitBreakerConfig = downStreamConfig.getCircuitBreaker();

        Class<?> builderClass;
        // Initialize Feign builder logic
        if (circuitBreakerConfig != null && circuitBreakerConfig.isEnable()) {
            builderClass = HystrixFeign.Builder.class;
        } else {
            builderClass = Feign.Builder.class;
        }
        // cover Bean
        if (context.containsBean("feignBuilder")) {
            // Both builder definitions are removed first so that the newly registered builder is
            // the only one left.
            context.removeBeanDefinition("feignBuilder");
        }
        if (context.containsBean("feignHystrixBuilder")) {
            context.removeBeanDefinition("feignHystrixBuilder");
        }
        // Registers the chosen builder class under a bean name the context generates.
        context.registerBean(builderClass);
    }
}
