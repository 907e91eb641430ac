/*
 * Handles configuration change events by comparing the old and new cache maps. When they differ,
 * it groups each map by su and asks the operator to switch connections from the old groups to the
 * new ones. The grouping matches the startup initializer, so both paths reach the operator in the
 * same shape.
 */
package com.alreren.eventkit.kit.cache.v2.listener;

import com.alreren.eventkit.common.config.CacheConfig;
import com.alreren.eventkit.kit.cache.v2.operator.DynamicRedisConnectionOperator;
import com.alreren.eventkit.kit.config.refresh.ConfigChangeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationListener;

public class CacheConfigChangeListener implements ApplicationListener<ConfigChangeEvent> {

    private final DynamicRedisConnectionOperator operator;

    public CacheConfigChangeListener(DynamicRedisConnectionOperator operator) {
        this.operator = operator;
    }

    @Override
    public void onApplicationEvent(ConfigChangeEvent event) {
        Map<String, CacheConfig> newCaches = event.getNewConfig().getCache();
        Map<String, CacheConfig> oldCache = event.getOldConfig().getCache();
        // Equal maps mean no cache entry changed, so the existing connections are left untouched.
        if (newCaches.equals(oldCache)) {
            return;
        }
        // 按su分组新旧缓存配置，并切换连接
        Map<String, List<CacheConfig>> newSuCacheConfig = suCacheConfig(newCaches);
        Map<String, List<CacheConfig>> oldSuCacheConfig = suCacheConfig(oldCache);
        operator.changeDataSource(oldSuCacheConfig, newSuCacheConfig);
    }

    /**
     * Builds a map from each su to the caches that share it. A null su becomes its own key, and an
     * empty input gives an empty map.
     */
    private Map<String, List<CacheConfig>> suCacheConfig(Map<String, CacheConfig> caches) {
        Map<String, List<CacheConfig>> suCacheConfig = new HashMap<>();
        for (CacheConfig cacheConfig:caches.values()) {
            String su  = cacheConfig.getSu();
            if (suCacheConfig.containsKey(su)) {
                suCacheConfig.get(su).add(cacheConfig);
            } else {
                List<CacheConfig> cacheConfigs = new ArrayList<>();
                cacheConfigs.add(cacheConfig);
                suCacheConfig.put(su, cacheConfigs);
            }
        }
        return suCacheConfig;
    }
}
