/*
 * Builds and rebuilds the per-su Redis pools held by a DynamicRedisConnectionFactory from
 * CacheConfig lists grouped by su. initRedisConnectionFactory registers every su at startup.
 * changeDataSource compares old and new config maps: it registers new sus, replaces changed
 * default pools, rebuilds topic maps while reusing pools with unchanged config, and closes pools
 * left without a matching config. Both paths call findDefault, which removes the default entry
 * from the passed lists, so those lists must be mutable and afterwards hold only the topic
 * configs.
 */
package com.alreren.eventkit.kit.cache.v2.operator;

import com.alreren.eventkit.common.config.CacheConfig;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.cache.v2.creator.RedisConnectionFactoryCreator;
import com.alreren.eventkit.kit.cache.v2.model.ConfigRedisConnectionFactory;
import com.alreren.eventkit.kit.cache.v2.model.DynamicRedisConnectionFactory;
import com.alreren.eventkit.kit.cache.v2.model.SuRedisConnectionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

public class DynamicRedisConnectionOperator {

    private final RedisConnectionFactoryCreator creator;

    private final DynamicRedisConnectionFactory dynamicRedisConnectionFactory;

    public DynamicRedisConnectionOperator(RedisConnectionFactoryCreator creator, DynamicRedisConnectionFactory redisConnectionFactory) {
        this.creator = creator;
        this.dynamicRedisConnectionFactory = redisConnectionFactory;
    }

    /**
     * Each su goes through the same registration as a su added later by changeDataSource. A su
     * without a default config stops the loop with ServiceException, and sus registered before it
     * stay registered.
     */
    public void initRedisConnectionFactory(Map<String, List<CacheConfig>> suCacheConfigs) {
        for (Map.Entry<String, List<CacheConfig>> entry : suCacheConfigs.entrySet()) {
            String su = entry.getKey();
            List<CacheConfig> cacheConfigs = entry.getValue();
            addRedisConnectionFactory(su, cacheConfigs);
        }
    }

    /**
     * 数据源变更：每一个su下面可能有多个缓存，多个缓存时其中必须有一个缓存是default=true，其余缓存内有若干topics
     * 数据源会有增加、变更和删除
     * <ul>
     *     <li/>su 新增：该su下所有缓存全部初始化
     *     <li/>su 删除：删除该su所有缓存
     *     <li/>su 存在：判断缓存是否变更，变更就关闭原有缓存并初始化新缓存
     * </ul>
     *
     * @param oldConfig 变更前的各 su-cacheConfig
     * @param newConfig 变更后的各 su-cacheConfig
     */
    public void changeDataSource(Map<String, List<CacheConfig>> oldConfig, Map<String, List<CacheConfig>> newConfig) {
        // 各 su-dataSource 的增加和修改
        for (Map.Entry<String, List<CacheConfig>> entry : newConfig.entrySet()) {
            String su = entry.getKey();
            List<CacheConfig> cacheConfigs = entry.getValue();
            if (!oldConfig.containsKey(su)) {
                addRedisConnectionFactory(su, cacheConfigs);
                continue;
            }
            // From here on, cacheConfigs no longer contains the default entry, so the topic loop
            // below sees only the remaining configs.
            CacheConfig newDefaultConfig = findDefault(cacheConfigs);
            if (newDefaultConfig == null) {
                throw new ServiceException("SY99999999", "su:%s no default dataSource", su);
            }
            SuRedisConnectionFactory suRedisConnectionFactory = dynamicRedisConnectionFactory.getSuRedisConnectionFactory(su);
            ConfigRedisConnectionFactory oldDefaultDataSource = suRedisConnectionFactory.getDefaultRedisConnectionFactory();
            if (oldDefaultDataSource.changed(newDefaultConfig)) {
                //如果默认数据源变了，就需要把原默认数据源关闭，并重建默认数据源
                RedisConnectionFactory newDefaultRedisConnectionFactory = creator.createRedisConnectionFactory(newDefaultConfig);
                ConfigRedisConnectionFactory configRedisConnectionFactory = new ConfigRedisConnectionFactory(newDefaultRedisConnectionFactory, newDefaultConfig);
                // The new default is installed before the old one is destroyed, so lookups switch
                // to the new pool before the old pool closes.
                suRedisConnectionFactory.setDefaultDataSource(configRedisConnectionFactory);
                closeConfigRedisConnectionFactory(oldDefaultDataSource);
            }
            // Built fresh and swapped in whole, so lookups never see a partly rebuilt topic map.
            // The old reference is kept to decide which pools to reuse and which to close.
            Map<String, ConfigRedisConnectionFactory> newTopicsRedisConnectionFactoryMap = new HashMap<>();
            Map<String, ConfigRedisConnectionFactory> oldTopicsRedisConnectionFactoryMap = suRedisConnectionFactory.getTopicsRedisConnectionFactoryMap();
            for (CacheConfig cacheConfig : cacheConfigs) {
                if (cacheConfig.getTopics().size() == 0) {
                    continue;
                }
                RedisConnectionFactory redisConnectionFactory = null;
                // A pool is reused when any old topic config compares as unchanged with this
                // config; if several match, the last one visited wins. The wrapper created below
                // is always new and carries the new CacheConfig.
                for (ConfigRedisConnectionFactory oldConfigRedisConnectionFactory : oldTopicsRedisConnectionFactoryMap.values()) {
                    if (!oldConfigRedisConnectionFactory.changed(cacheConfig)) {
                        //如果dataSource相同，就复用dataSource(不重新创建)
                        redisConnectionFactory = oldConfigRedisConnectionFactory.getRedisConnectionFactory();
                    }
                }
                if (redisConnectionFactory == null) {
                    redisConnectionFactory = creator.createRedisConnectionFactory(cacheConfig);
                }
                ConfigRedisConnectionFactory configRedisConnectionFactory = new ConfigRedisConnectionFactory(redisConnectionFactory, cacheConfig);
                // All topics of one config share one wrapper, so a topic map can hold the same
                // wrapper several times.
                for (String topic : cacheConfig.getTopics()) {
                    newTopicsRedisConnectionFactoryMap.put(topic, configRedisConnectionFactory);
                }
            }
            // 在添加新的 DataSource 的同时将部分旧的 DataSource 移除
            suRedisConnectionFactory.setTopicsConfigRedisConnectionFactory(newTopicsRedisConnectionFactoryMap);
            // An old pool survives when some new topic entry has a config that compares as
            // unchanged. For example, old {t1->A, t2->A} with new configs cfg1 (same as A's) for
            // t1 and cfg2 for t3 gives {t1->B reusing A's factory, t3->C}, and A is kept because
            // B's config matches.
            List<ConfigRedisConnectionFactory> removeConfigRedisConnectionFactory = new ArrayList<>();
            for (ConfigRedisConnectionFactory oldConfigRedisConnectionFactory : oldTopicsRedisConnectionFactoryMap.values()) {
                boolean needRemove = true;
                for (ConfigRedisConnectionFactory newConfigRedisConnectionFactory : newTopicsRedisConnectionFactoryMap.values()) {
                    if (!oldConfigRedisConnectionFactory.changed(newConfigRedisConnectionFactory.getCacheConfig())) {
                        needRemove = false;
                    }
                }
                if (needRemove) {
                    removeConfigRedisConnectionFactory.add(oldConfigRedisConnectionFactory);
                }
            }
            for (ConfigRedisConnectionFactory removeConfigDataSource : removeConfigRedisConnectionFactory) {
                closeConfigRedisConnectionFactory(removeConfigDataSource);
            }
        }
        // 各 su-dataSource 的删除
        for (Map.Entry<String, List<CacheConfig>> entry : oldConfig.entrySet()) {
            // Sus present only in the old config are unregistered first, so no new lookup reaches
            // them. Their default and topic pools are then destroyed.
            String su = entry.getKey();
            if (newConfig.containsKey(su)) {
                continue;
            }
            SuRedisConnectionFactory suRedisConnectionFactory = dynamicRedisConnectionFactory.getSuRedisConnectionFactory(su);
            dynamicRedisConnectionFactory.removeRedisConnectionFactory(su);
            //立即关闭
            closeConfigRedisConnectionFactory(suRedisConnectionFactory.getDefaultRedisConnectionFactory());
            for (ConfigRedisConnectionFactory configRedisConnectionFactory : suRedisConnectionFactory.getTopicsRedisConnectionFactoryMap().values()) {
                //立即关闭
                closeConfigRedisConnectionFactory(configRedisConnectionFactory);
            }
        }
    }

    private void addRedisConnectionFactory(String su, List<CacheConfig> cacheConfigs) {
        // Registers the su with its default pool before adding topic pools, so lookups during
        // setup already fall back to the default. Every remaining config with topics gets its own
        // new pool, mapped from each of its topics.
        CacheConfig defaultConfig = findDefault(cacheConfigs);
        if (defaultConfig == null) {
            throw new ServiceException("SY99999999", "su:%s no default cache", su);
        }
        RedisConnectionFactory defaultRedisConnectionFactory = creator.createRedisConnectionFactory(defaultConfig);
        ConfigRedisConnectionFactory defaultConfigRedisConnectionFactory = new ConfigRedisConnectionFactory(defaultRedisConnectionFactory, defaultConfig);
        SuRedisConnectionFactory suRedisConnectionFactory = new SuRedisConnectionFactory(su, defaultConfigRedisConnectionFactory);
        dynamicRedisConnectionFactory.addRedisConnectionFactory(su, suRedisConnectionFactory);
        // This is true when the only config was the default: in a one-element list, findDefault
        // removes it and leaves nothing for topics. An empty list never gets here, because
        // findDefault returns null for it.
        if (cacheConfigs.size() == 0) {
            return;
        }
        for (CacheConfig cacheConfig : cacheConfigs) {
            if (cacheConfig.getTopics().size() == 0) {
                continue;
            }
            RedisConnectionFactory redisConnectionFactory = creator.createRedisConnectionFactory(cacheConfig);
            ConfigRedisConnectionFactory configRedisConnectionFactory = new ConfigRedisConnectionFactory(redisConnectionFactory, cacheConfig);
            for (String topic : cacheConfig.getTopics()) {
                suRedisConnectionFactory.addTopicDataSource(topic, configRedisConnectionFactory);
            }
        }
    }

    /**
     * A single config is the default whatever its isDefault flag says. Otherwise the last config
     * flagged default is chosen, and null is returned when none is flagged or the list is empty.
     * The chosen entry is removed from the list; for example, [a, b(default), c] returns b and
     * leaves [a, c].
     */
    private CacheConfig findDefault(List<CacheConfig> cacheConfigs) {
        //如果只有一个缓存，不判断是否default，直接取
        if (cacheConfigs.size() == 1) {
            CacheConfig cacheConfig = cacheConfigs.get(0);
            //取完即删
            cacheConfigs.remove(0);
            return cacheConfig;
        }
        int index = 0;
        CacheConfig defaultCache = null;
        for (int i = 0; i < cacheConfigs.size(); i++) {
            CacheConfig cacheConfig = cacheConfigs.get(i);
            if (cacheConfig.isDefault()) {
                index = i;
                defaultCache = cacheConfig;
            }
        }
        if (defaultCache == null) {
            return null;
        }
        //取完即删
        cacheConfigs.remove(index);
        return defaultCache;
    }

    private void closeConfigRedisConnectionFactory(ConfigRedisConnectionFactory configRedisConnectionFactory) {
        // Only LettuceConnectionFactory pools are destroyed; other factory types are not touched.
        // Any failure is rethrown as ServiceException naming the su from the pool's CacheConfig.
        RedisConnectionFactory redisConnectionFactory = configRedisConnectionFactory.getRedisConnectionFactory();
        String su = configRedisConnectionFactory.getCacheConfig().getSu();
        try {
            if (redisConnectionFactory instanceof LettuceConnectionFactory) {
                ((LettuceConnectionFactory) redisConnectionFactory).destroy();
            }
        } catch (Exception e) {
            throw new ServiceException("close redis connection factory fail, su:" + su + ", err:" + e.getMessage());
        }
    }
}
