/*
 * Builds the Hystrix settings that Feign uses for each client method: the group key is the
 * target's name and the command key is Feign's config key for the method. The constructor also
 * installs a JVM-wide concurrency strategy so the caller's HandlerContext follows each call onto a
 * Hystrix pool thread. When the target name has an entry in the downstream config, create adds
 * thread isolation, a 30-second timeout, circuit breaker thresholds and a fixed-size thread pool
 * taken from that entry. Otherwise only the keys are set and Hystrix defaults apply.
 */
package com.alreren.eventkit.kit.cloud.hystrix;

import com.alreren.eventkit.common.config.CircuitBreakerConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.contexts.HandlerContext;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import feign.Feign;
import feign.Target;
import feign.hystrix.SetterFactory;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class HystrixSetterFactory implements SetterFactory {
    private final ServiceConfigsProperties config;

    public HystrixSetterFactory(ServiceConfigsProperties config) {
        this.config = config;
        // With THREAD isolation a command runs on a Hystrix pool thread: it gets the caller's
        // HandlerContext there and clears it afterwards. The strategy is JVM-wide, so a second
        // application context finds it already registered.
        try {
            HystrixPlugins.getInstance().registerConcurrencyStrategy(new HystrixConcurrencyStrategy() {
                @Override
                public <T> Callable<T> wrapCallable(Callable<T> callable) {
                    // Read on the calling thread when the task is wrapped, before the task moves
                    // to a pool thread.
                    HandlerContext handlerContext = HandlerContext.getContext();
                    return () -> {
                        HandlerContext.setContext(handlerContext);
                        try {
                            return callable.call();
                        } finally {
                            HandlerContext.removeContext();
                        }
                    };
                }
            });
        } catch (IllegalStateException alreadyRegistered) {
            // registered by an earlier context
        }
    }

    @Override
    public HystrixCommand.Setter create(Target<?> target, Method method) {
        String groupKey = target.name();
        // Feign's config key is the interface's simple name plus the method signature, so each
        // method gets its own command key and its own metrics.
        String commandKey = Feign.configKey(target.type(), method);
        // A name with no downstream entry gets only the group and command keys, so every property
        // falls back to Hystrix defaults and the group key also names the thread pool.
        if (!config.getDownStream().containsKey(groupKey)) {
            return HystrixCommand.Setter
                    .withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey))
                    .andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));
        }
        // For a configured downstream, getCircuitBreaker() must return a value, or the setter
        // chain below throws NullPointerException.
        CircuitBreakerConfig circuitBreaker = config.getDownStream().get(groupKey).getCircuitBreaker();
        HystrixCommandProperties.Setter propertiesSetter =
                HystrixCommandProperties.Setter()
                        .withExecutionIsolationStrategy(HystrixCommandProperties.ExecutionIsolationStrategy.THREAD)
                        .withExecutionTimeoutEnabled(true)
                        .withExecutionTimeoutInMilliseconds(30 * 1000)
                        .withCircuitBreakerEnabled(true)
                        .withCircuitBreakerRequestVolumeThreshold(circuitBreaker.getRequestVolumeThreshold())
                        .withCircuitBreakerSleepWindowInMilliseconds(circuitBreaker.getSleepWindowMilliseconds())
                        .withCircuitBreakerErrorThresholdPercentage(circuitBreaker.getErrorPercentThreshold());
        // Core and maximum size are both the configured max concurrent requests, so the pool has a
        // fixed size: a value of 10 gives at most ten calls in flight for this group.
        HystrixThreadPoolProperties.Setter threadSetter =
                HystrixThreadPoolProperties.Setter()
                        .withCoreSize(circuitBreaker.getMaxConcurrentRequests())
                        .withMaximumSize(circuitBreaker.getMaxConcurrentRequests());
        // These are only defaults, so Hystrix properties set elsewhere for the same command or
        // pool key still override them.
        return HystrixCommand.Setter
                .withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey))
                .andCommandKey(HystrixCommandKey.Factory.asKey(commandKey))
                .andThreadPoolPropertiesDefaults(threadSetter)
                .andCommandPropertiesDefaults(propertiesSetter);
    }

}
