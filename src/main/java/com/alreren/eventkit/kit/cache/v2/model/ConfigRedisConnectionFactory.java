/*
 * Pairs a RedisConnectionFactory with the CacheConfig it was built from. Later config changes can
 * then be compared against a live factory's settings, so the factory is either reused or closed.
 */
package com.alreren.eventkit.kit.cache.v2.model;

import com.alreren.eventkit.common.config.CacheConfig;

import org.springframework.data.redis.connection.RedisConnectionFactory;

public class ConfigRedisConnectionFactory {

    private final RedisConnectionFactory redisConnectionFactory;

    private final CacheConfig redisConfig;

    public ConfigRedisConnectionFactory(RedisConnectionFactory redisConnectionFactory, CacheConfig redisConfig) {
        this.redisConnectionFactory = redisConnectionFactory;
        this.redisConfig = redisConfig;
    }

    /**
     * Delegates to CacheConfig.compareDbChanged; the operator treats a false result as the same
     * data source and reuses this factory's connection.
     */
    public boolean changed(CacheConfig anotherCacheConfig) {
        return redisConfig.compareDbChanged(anotherCacheConfig);
    }

    public RedisConnectionFactory getRedisConnectionFactory() {
        return redisConnectionFactory;
    }

    public CacheConfig getCacheConfig() {
        return redisConfig;
    }
}
