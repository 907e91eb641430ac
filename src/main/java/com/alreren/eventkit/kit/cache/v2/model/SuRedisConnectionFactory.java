/*
 * Holds the Redis pools of one su: a required default pool and an optional map from topic id to
 * pool, both guarded by a read/write lock. Lookups take the read lock and prefer the topic pool.
 * The operator replaces the default or the whole topic map under the write lock, so a lookup sees
 * either the old mapping or the new one.
 */
package com.alreren.eventkit.kit.cache.v2.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.data.redis.connection.RedisConnectionFactory;

public class SuRedisConnectionFactory {

    private final String su;

    /**
     * 用于控制 defaultRedisConnectionFactory/topicsRedisConnectionFactoryMap 的 ReadWriteLock
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * 默认数据源，必须存在
     */
    private ConfigRedisConnectionFactory defaultRedisConnectionFactory;

    /**
     * 偏差数据源，可以没有，优先取偏差数据源连接：
     * 1. 获取所有 topics 列表，每一个 topic 都在数组中
     * 2. 根据每一个 topic 对应的缓存配置创建 RedisConnectionFactory 得到此 topic 对应的 ConfigRedisConnectionFactory
     */
    private Map<String, ConfigRedisConnectionFactory> topicsRedisConnectionFactoryMap = new HashMap<>();

    public SuRedisConnectionFactory(String su, ConfigRedisConnectionFactory defaultRedisConnectionFactory) {
        this.su = su;
        this.defaultRedisConnectionFactory = defaultRedisConnectionFactory;
    }

    /**
     * A topicId absent from the map, including null, falls back to the default pool. For example,
     * with topics {t1}, a request for t2 gets the default.
     */
    public RedisConnectionFactory getRedisConnectionFactory(String topicId) {
        Lock lock = this.lock.readLock();
        lock.lock();
        try {
            if (topicsRedisConnectionFactoryMap.containsKey(topicId)) {
                return topicsRedisConnectionFactoryMap.get(topicId).getRedisConnectionFactory();
            }
            return defaultRedisConnectionFactory.getRedisConnectionFactory();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Puts into the current map in place. A second call for the same topic replaces the earlier
     * pool without closing it.
     */
    public void addTopicDataSource(String topic, ConfigRedisConnectionFactory redisConnectionFactory) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            topicsRedisConnectionFactoryMap.put(topic, redisConnectionFactory);
        } finally {
            lock.unlock();
        }
    }

    public ConfigRedisConnectionFactory getDefaultRedisConnectionFactory() {
        return defaultRedisConnectionFactory;
    }

    public void setDefaultDataSource(ConfigRedisConnectionFactory configRedisConnectionFactory) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            this.defaultRedisConnectionFactory = configRedisConnectionFactory;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the live map itself without taking the lock. The operator keeps this reference as
     * the old mapping before installing a new one, which is why the setter below replaces the
     * reference rather than clearing the map.
     */
    public Map<String, ConfigRedisConnectionFactory> getTopicsRedisConnectionFactoryMap() {
        return topicsRedisConnectionFactoryMap;
    }

    public void setTopicsConfigRedisConnectionFactory(Map<String, ConfigRedisConnectionFactory> topicsRedisConnectionFactoryMap) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            this.topicsRedisConnectionFactoryMap = topicsRedisConnectionFactoryMap;
        } finally {
            lock.unlock();
        }
    }
}
