/*
 * Builds a ready-to-use Lettuce connection factory for one cache entry, choosing a cluster or
 * standalone topology from the entry's cluster flag. Both topologies share one pooled client
 * configuration built from the entry's pool settings and client name, with an optional command
 * timeout. The factory is initialized before it is returned, so callers get it in a usable state
 * without registering it as a bean.
 */
package com.alreren.eventkit.kit.cache.v2.creator;

import com.alreren.eventkit.common.config.CacheConfig;
import com.alreren.eventkit.common.config.CachePoolConfig;

import io.lettuce.core.resource.DefaultClientResources;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;

public class LettuceRedisConnectionFactoryCreator implements RedisConnectionFactoryCreator{
    @Override
    public RedisConnectionFactory createRedisConnectionFactory(CacheConfig cacheConfig) {
        // Built first because both branches use the same client settings.
        LettuceClientConfiguration clientConfiguration = getLettuceClientConfiguration(cacheConfig);
        if (cacheConfig.isCluster()){
            List<RedisNode> redisNodes = new ArrayList<>();
            // Each map entry is one seed node, a host mapped to its port, so a host can appear
            // only once in this list.
            cacheConfig.getClusterInfos().forEach((host, port) ->{
                RedisNode redisNode = new RedisNode(host, port);
                redisNodes.add(redisNode);
            });
            RedisClusterConfiguration clusterConfig = new RedisClusterConfiguration();
            clusterConfig.setClusterNodes(redisNodes);
            clusterConfig.setPassword(cacheConfig.getPassword());
            LettuceConnectionFactory lettuceConnectionFactory = new LettuceConnectionFactory(clusterConfig, clientConfiguration);
            // afterPropertiesSet is called by hand because this factory is created outside the
            // container, which would otherwise call it during bean initialization.
            lettuceConnectionFactory.afterPropertiesSet();
            return lettuceConnectionFactory;
        }else {
            RedisStandaloneConfiguration standaloneConfig = new RedisStandaloneConfiguration();
            standaloneConfig.setHostName(cacheConfig.getStandaloneHost());
            standaloneConfig.setPassword(cacheConfig.getPassword());
            standaloneConfig.setPort(cacheConfig.getStandalonePost());
            LettuceConnectionFactory lettuceConnectionFactory =  new LettuceConnectionFactory(standaloneConfig, clientConfiguration);
            lettuceConnectionFactory.afterPropertiesSet();
            return lettuceConnectionFactory;
        }
    }

    private LettuceClientConfiguration getLettuceClientConfiguration(CacheConfig cacheConfig) {
        LettuceClientConfiguration.LettuceClientConfigurationBuilder builder = createBuilder(cacheConfig.getCachePoolConfig());
        // The timeout is overridden only for a positive value; zero or less keeps the Lettuce
        // default.
        if (cacheConfig.getCachePoolConfig().getMaxConnAgeSeconds()>0) {
            builder.commandTimeout(Duration.ofSeconds(cacheConfig.getCachePoolConfig().getMaxConnAgeSeconds()));
        }
        builder.clientResources(DefaultClientResources.create());
        builder.clientName(cacheConfig.getName());
        return builder.build();
    }

    /**
     * Each pool limit is copied only when it is positive, so a zero or negative value leaves the
     * commons-pool default in place.
     */
    private LettuceClientConfiguration.LettuceClientConfigurationBuilder createBuilder(CachePoolConfig cachePoolConfig) {
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        if (cachePoolConfig.getPoolSize()>0) {
            // One size bounds both total and idle connections. For example, a pool size of 8
            // allows at most 8 connections, and all of them may stay idle.
            poolConfig.setMaxTotal(cachePoolConfig.getPoolSize());
            poolConfig.setMaxIdle(cachePoolConfig.getPoolSize());
        }
        if (cachePoolConfig.getMinIdleConns() > 0) {
            poolConfig.setMinIdle(cachePoolConfig.getMinIdleConns());
        }
        if (cachePoolConfig.getIdleTimeoutSeconds()>0) {
            // Seconds become milliseconds, and the long literal keeps the product from overflowing
            // int; for example, 30 s gives 30000 ms.
            poolConfig.setMinEvictableIdleTimeMillis(cachePoolConfig.getIdleTimeoutSeconds()*1000L);
        }
        if (cachePoolConfig.getPoolTimeoutSeconds()>0) {
            poolConfig.setMaxWaitMillis(cachePoolConfig.getPoolTimeoutSeconds() * 1000L);
        }
        return LettucePoolingClientConfiguration.builder().poolConfig(poolConfig);
    }
}
