/*
 * Contract for turning one cache configuration entry into a Redis connection factory that the
 * operator can use.
 */
package com.alreren.eventkit.kit.cache.v2.creator;

import com.alreren.eventkit.common.config.CacheConfig;

import org.springframework.data.redis.connection.RedisConnectionFactory;

public interface RedisConnectionFactoryCreator  {

    RedisConnectionFactory createRedisConnectionFactory(CacheConfig cacheConfig);
}
