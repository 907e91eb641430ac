/*
 * Acts as one RedisConnectionFactory that picks the real factory again on every call, using
 * HandlerContext.getContext(). The su selects a SuRedisConnectionFactory from a concurrent map,
 * and the topic's "id" attribute selects either a topic pool or that su's default. The operator
 * fills and empties the map through add/removeRedisConnectionFactory. A su must be registered
 * before any request for it arrives, or routing fails with ServiceException.
 */
package com.alreren.eventkit.kit.cache.v2.model;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.contexts.HandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisSentinelConnection;

public class DynamicRedisConnectionFactory implements RedisConnectionFactory {

    /**
     * Keyed by su and read without locking by getRedisConnectionFactory, while the operator adds
     * and removes entries.
     */
    private final Map<String, SuRedisConnectionFactory> suRedisConnectionFactoryMap = new ConcurrentHashMap<>();

    /**
     * Routing is resolved on every call. After a su or topic mapping is replaced, the next call
     * already goes to the new pool.
     */
    private RedisConnectionFactory getRedisConnectionFactory() {
        HandlerContext context = HandlerContext.getContext();
        String su = context.getSu();
        String topicId = context.getTopicAttributes().get("id");
        SuRedisConnectionFactory suRedisConnectionFactory = suRedisConnectionFactoryMap.get(su);
        if (suRedisConnectionFactory == null) {
            throw new ServiceException("SY99999999", "Cannot found the Redis connection pool[su=%s]", su);
        }
        // Returns the topic's factory if the topic is mapped, otherwise the su's default. A null
        // result therefore only means the chosen entry holds a null factory.
        RedisConnectionFactory redisConnectionFactory = suRedisConnectionFactory.getRedisConnectionFactory(topicId);
        if (redisConnectionFactory == null) {
            throw new ServiceException("SY99999999", "No suitable Redis connection pool[su=%s,topic id=%s]", su, topicId);
        }
        return redisConnectionFactory;
    }

    public SuRedisConnectionFactory getSuRedisConnectionFactory(String su) {
        return suRedisConnectionFactoryMap.get(su);
    }

    public synchronized void addRedisConnectionFactory(String su, SuRedisConnectionFactory suRedisConnectionFactory) {
        suRedisConnectionFactoryMap.put(su, suRedisConnectionFactory);
    }

    public synchronized SuRedisConnectionFactory removeRedisConnectionFactory(String su) {
        return suRedisConnectionFactoryMap.remove(su);
    }

    @Override
    public RedisConnection getConnection() {
        // Every exception reaches the caller wrapped in a RuntimeException, including the
        // ServiceException thrown by routing.
        try {
            RedisConnectionFactory factory = getRedisConnectionFactory();
            return factory.getConnection();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public RedisClusterConnection getClusterConnection() {
        RedisConnectionFactory factory = getRedisConnectionFactory();
        return factory.getClusterConnection();
    }

    @Override
    public boolean getConvertPipelineAndTxResults() {
        RedisConnectionFactory factory = getRedisConnectionFactory();
        return factory.getConvertPipelineAndTxResults();
    }

    @Override
    public RedisSentinelConnection getSentinelConnection() {
        RedisConnectionFactory factory = getRedisConnectionFactory();
        return factory.getSentinelConnection();
    }

    @Override
    public DataAccessException translateExceptionIfPossible(RuntimeException ex) {
        // Wraps the two listed Spring exception types in anonymous DataAccessException subclasses
        // with a fixed message. Any other runtime exception is thrown again from here instead of
        // being returned.
        if (ex instanceof DataIntegrityViolationException) {
            return new DataAccessException("Data integrity violation", ex) {
            };
        } else if (ex instanceof DataAccessResourceFailureException) {
            return new DataAccessException("Data access resource failure", ex) {
            };
        } else {
            throw ex;
        }
    }
}
