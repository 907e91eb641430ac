/*
 * Chooses the pool for one su by topic id: a topic with its own ConfigDataSource in the topic map
 * gets that one, and any other topic gets the default. A read-write lock lets lookups run
 * together, while adding a topic or swapping the default or the whole map waits for them and
 * blocks them. Example: with map {t1=A} and default D, getDataSource("t1") gives A's pool and
 * getDataSource("t2") gives D's.
 */
package com.alreren.eventkit.kit.db.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

/**
 * 主题 - 数据源配置。
 *
 * @description: 主题 - 数据源配置
 * @comment 因为存在多数据库，所以需要根据主题id来选择数据库
 */
public class SuDataSource {

    private final String su;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();


    public SuDataSource(String su, ConfigDataSource defaultDataSource) {
        this.su = su;
        this.defaultDataSource = defaultDataSource;
    }

    /**
     * 默认数据源
     */
    private ConfigDataSource defaultDataSource;

    /**
     * 主题 - 数据源 (主题被指定数据库后有效，有效数据需要从该map获取)
     */
    private Map<String,ConfigDataSource> topicsDatasourceMap = new HashMap<>();


    /**
     * 获取主题对应的数据源
     * @param topicId 主题id
     * @return 主题对应的数据源
     */
    public DataSource getDataSource(String topicId){
        Lock lock = this.lock.readLock();
        lock.lock();
        try {
            // The containsKey and get pair stays consistent because the read lock holds writers
            // off between the two calls.
            if (topicsDatasourceMap.containsKey(topicId)) {
                return topicsDatasourceMap.get(topicId).getDataSource();
            }
            // The default must be set whenever a topic has no entry of its own.
            return defaultDataSource.getDataSource();
        } finally {
           lock.unlock();
        }
    }

    /**
     * 增加主题与数据源的关联
     */
    public void addTopicDataSource(String topic, ConfigDataSource dataSource) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            // Adding a topic again replaces its earlier pool.
            topicsDatasourceMap.put(topic, dataSource);
        } finally {
         lock.unlock();
        }
    }

    public ConfigDataSource getDefaultDataSource() {
        return defaultDataSource;
    }

    public void setDefaultDataSource(ConfigDataSource defaultDataSource) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            this.defaultDataSource = defaultDataSource;
        } finally {
          lock.unlock();
        }
    }

    public Map<String, ConfigDataSource> getTopicsDatasourceMap() {
        return topicsDatasourceMap;
    }

    public void setTopicsDatasourceMap(Map<String, ConfigDataSource> topicsDatasourceMap) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            // The given map is kept as is, not copied, and replaces the old one whole.
            this.topicsDatasourceMap = topicsDatasourceMap;
        } finally {
        lock.unlock();
        }
    }

}
