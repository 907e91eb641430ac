/*
 * When the application starts, groups every configured cache by its su value and hands the groups
 * to the operator to build the initial connection factories. For example, caches c1 and c2 with su
 * 'a' and c3 with su 'b' become {a:[c1,c2], b:[c3]}. Within a group, the order follows the
 * iteration order of the configured map.
 */
package com.alreren.eventkit.kit.cache.v2;

import com.alreren.eventkit.common.config.CacheConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.cache.v2.operator.DynamicRedisConnectionOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;

public class DynamicRedisConnectionFactoryInitializer implements ApplicationListener<ApplicationStartedEvent> {

    private final DynamicRedisConnectionOperator operator;

    private final ServiceConfigsProperties config;

    public DynamicRedisConnectionFactoryInitializer(
            DynamicRedisConnectionOperator operator,
            ServiceConfigsProperties config) {
        this.operator = operator;
        this.config = config;
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        Map<String, CacheConfig> caches = config.getCache();
        Map<String, List<CacheConfig>> suCacheConfig = new HashMap<>();
        // 根据su分组
        for (CacheConfig cacheConfig:caches.values()) {
            String su  = cacheConfig.getSu();
            // A HashMap accepts a null key, so caches with no su value form one group of their
            // own.
            if (suCacheConfig.containsKey(su)) {
                suCacheConfig.get(su).add(cacheConfig);
            } else {
                List<CacheConfig> cacheConfigs = new ArrayList<>();
                cacheConfigs.add(cacheConfig);
                suCacheConfig.put(su, cacheConfigs);
            }
        }
        // 初始化
        operator.initRedisConnectionFactory(suCacheConfig);
    }
}
