/*
 * Declares the beans of the dynamic Redis layer and wires them together: a Lettuce-based factory
 * creator, a holder for dynamic connection factories, an operator built from both, and two
 * listeners that drive the operator. The initializer fills the operator with connections when the
 * application starts. The change listener switches them when the cache configuration changes.
 */
package com.alreren.eventkit.kit.cache.v2;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.cache.v2.creator.LettuceRedisConnectionFactoryCreator;
import com.alreren.eventkit.kit.cache.v2.creator.RedisConnectionFactoryCreator;
import com.alreren.eventkit.kit.cache.v2.listener.CacheConfigChangeListener;
import com.alreren.eventkit.kit.cache.v2.model.DynamicRedisConnectionFactory;
import com.alreren.eventkit.kit.cache.v2.operator.DynamicRedisConnectionOperator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class DynamicRedisAutoConfiguration {

    /**
     * The injected configuration is handed to the initializer so it can read every cache entry at
     * startup.
     */
    @Autowired
    private ServiceConfigsProperties config;

    @Bean
    public LettuceRedisConnectionFactoryCreator lettuceRedisConnectionFactoryCreator() {
        return new LettuceRedisConnectionFactoryCreator();
    }

    @Bean
    public DynamicRedisConnectionFactory dynamicRedisConnectionFactory() {
        return new DynamicRedisConnectionFactory();
    }

    /**
     * The creator parameter is matched by type, and the Lettuce creator bean declared above
     * satisfies it.
     */
    @Bean
    public DynamicRedisConnectionOperator dynamicRedisConnectionOperator(RedisConnectionFactoryCreator creator,
                                                                         DynamicRedisConnectionFactory dynamicRedisConnectionFactory) {
        return new DynamicRedisConnectionOperator(creator, dynamicRedisConnectionFactory);
    }

    @Bean
    public CacheConfigChangeListener cacheConfigChangeListener(DynamicRedisConnectionOperator operator) {
        return new CacheConfigChangeListener(operator);
    }

    @Bean
    public DynamicRedisConnectionFactoryInitializer dynamicRedisConnectionFactoryInitializer(
            DynamicRedisConnectionOperator operator) {
        return new DynamicRedisConnectionFactoryInitializer(operator, config);
    }
}
