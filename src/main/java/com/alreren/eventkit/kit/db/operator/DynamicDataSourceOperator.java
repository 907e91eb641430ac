/*
 * Keeps the per-su pools held by DynamicDataSource in step with a map from su to its list of
 * DBConfig entries. initDataSource builds pools for every su, and changeDataSource compares an old
 * map with a new one. New su get fresh pools, and kept su get their default pool swapped only when
 * its config changed and their topic map rebuilt, reusing pools whose config is unchanged. Su
 * missing from the new map are removed and their pools closed. findDefault picks the default
 * config and removes it from the list it is given, so the rest of each method treats what remains
 * as topic configs; callers must pass mutable lists and should expect them shortened.
 */
package com.alreren.eventkit.kit.db.operator;

import com.alreren.eventkit.common.config.DBConfig;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.db.creator.DataSourceCreator;
import com.alreren.eventkit.kit.db.model.ConfigDataSource;
import com.alreren.eventkit.kit.db.model.DynamicDataSource;
import com.alreren.eventkit.kit.db.model.SuDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class DynamicDataSourceOperator {

    private final DataSourceCreator dataSourceCreator;
    /**
     * Registry of su to SuDataSource that every add, swap and remove in this class writes into.
     */
    private final DynamicDataSource dynamicDataSource;

    public DynamicDataSourceOperator(DataSourceCreator dataSourceCreator, DynamicDataSource dynamicDataSource) {
        this.dataSourceCreator = dataSourceCreator;
        this.dynamicDataSource = dynamicDataSource;
    }

    /**
     * Calls addDataSource once per su; the first su whose list has no default stops the loop with
     * a ServiceException, leaving earlier su already registered.
     */
    public void initDataSource(Map<String, List<DBConfig>> suDBConfigs) {
        for (Map.Entry<String, List<DBConfig>> entry : suDBConfigs.entrySet()) {
            String su = entry.getKey();
            List<DBConfig> dbConfigs = entry.getValue();
            addDataSource(su, dbConfigs);
        }
    }

    /**
     * Expects every su present in both maps to be registered already, since its SuDataSource is
     * fetched from dynamicDataSource and used without a null check.
     */
    public void changeDataSource(Map<String, List<DBConfig>> oldConfig, Map<String, List<DBConfig>> newConfig) {
        for (Map.Entry<String, List<DBConfig>> entry : newConfig.entrySet()) {
            String su = entry.getKey();
            List<DBConfig> dbConfigs = entry.getValue();
            // 新增su
            if (!oldConfig.containsKey(su)) {
                addDataSource(su, dbConfigs);
                continue;
            }

            // 修改defaultDataSource
            DBConfig newDefaultConfig = findDefault(dbConfigs);
            if (newDefaultConfig == null) {
                throw new ServiceException("SY99999999", "su:%s no default dataSource", su);
            }
            SuDataSource suDataSource = dynamicDataSource.getSuDataSource(su);
            ConfigDataSource oldDefaultDataSource = suDataSource.getDefaultDataSource();
            // 默认 dbconfig的内容发生改变
            if (oldDefaultDataSource.changed(newDefaultConfig)) {
                DataSource newDefaultDataSource = dataSourceCreator.createDataSource(newDefaultConfig);
                ConfigDataSource newConfigDataSource = new ConfigDataSource(newDefaultDataSource, newDefaultConfig);
                suDataSource.setDefaultDataSource(newConfigDataSource);
                closeConfigDataSource(oldDefaultDataSource);
            }

            // 修改topicDataSource
            Map<String, ConfigDataSource> newTopicsDatasourceMap = new HashMap<>();
            // 旧的topicDataSourceMap
            Map<String, ConfigDataSource> oldTopicsDatasourceMap = suDataSource.getTopicsDatasourceMap();
            // Entries without topics are skipped; each other entry gets one ConfigDataSource
            // shared by all its topics, so topics a and b on one config map to the same object.
            for (DBConfig dbConfig : dbConfigs) {
                if (dbConfig.getTopics().size() == 0) {
                    continue;
                }
                DataSource dataSource = null;
                //判断旧数据源中是否有与新的配置相同的，相同直接复用
                for (ConfigDataSource oldConfigDataSource : oldTopicsDatasourceMap.values()) {
                    //如果dbConfig未改变，则可以复用原来的datasource
                    if (!oldConfigDataSource.changed(dbConfig)) {
                        // There is no break, so if several old pools match, the last one in the
                        // map's iteration order is reused.
                        dataSource = oldConfigDataSource.getDataSource();
                    }
                }
                if (dataSource == null) {
                    dataSource = dataSourceCreator.createDataSource(dbConfig);
                }
                ConfigDataSource configDataSource = new ConfigDataSource(dataSource, dbConfig);
                for (String topic : dbConfig.getTopics()) {
                    newTopicsDatasourceMap.put(topic, configDataSource);
                }
            }
            // The new map replaces the old one whole, so a topic absent from the new configs no
            // longer has an entry.
            suDataSource.setTopicsDatasourceMap(newTopicsDatasourceMap);

            // An old pool is closed only if no entry in the new topic map carries an equal config;
            // e.g. old {a: P1 on X} with new configs [X for a, Y for c] reuses P1 for a, creates
            // P2 for c, and closes nothing.
            List<ConfigDataSource> removeConfigDataSources = new ArrayList<>();
            for(ConfigDataSource oldConfigDataSource : oldTopicsDatasourceMap.values()) {
                boolean needRemove = true;
                for (ConfigDataSource newConfigDataSource : newTopicsDatasourceMap.values()) {
                    if (!oldConfigDataSource.changed(newConfigDataSource.getDbConfig())) {
                        needRemove = false;
                    }
                }
                if (needRemove) {
                    removeConfigDataSources.add(oldConfigDataSource);
                }
            }
            for (ConfigDataSource removeConfigDataSource : removeConfigDataSources) {
                closeConfigDataSource(removeConfigDataSource);
            }
        }

        // 删除su
        for (Map.Entry<String, List<DBConfig>> entry : oldConfig.entrySet()) {
            String su = entry.getKey();
            if (newConfig.containsKey(su)) {
                continue;
            }
            // The SuDataSource is read before removal so its pools can still be closed after it
            // leaves the registry.
            SuDataSource suDataSource = dynamicDataSource.getSuDataSource(su);
            dynamicDataSource.removeDataSource(su);
            closeConfigDataSource(suDataSource.getDefaultDataSource());
            for (ConfigDataSource configDataSource : suDataSource.getTopicsDatasourceMap().values()) {
                closeConfigDataSource(configDataSource);
            }
        }
    }

    /**
     * Registers the su with its default pool before creating topic pools, so a failure while
     * creating a topic pool leaves the su registered with only the topics added so far.
     */
    private void addDataSource(String su, List<DBConfig> dbConfigs) {
        DBConfig defaultConfig = findDefault(dbConfigs);
        if (defaultConfig == null) {
            throw new ServiceException("SY99999999", "su:%s no default dataSource", su);
        }
        DataSource defaultDataSource = dataSourceCreator.createDataSource(defaultConfig);
        ConfigDataSource defaultConfigDataSource = new ConfigDataSource(defaultDataSource, defaultConfig);
        SuDataSource suDataSource = new SuDataSource(su, defaultConfigDataSource);
        dynamicDataSource.addDataSource(su, suDataSource);

        // findDefault has already removed the default, so size zero here means the su had only its
        // default config.
        if (dbConfigs.size() == 0) {
            return;
        }

        // 如果一个数据库对应多个topic，则建立topic与数据库的映射
        for (DBConfig dbConfig : dbConfigs) {
            if (dbConfig.getTopics().size() == 0) {
                continue;
            }
            // Unlike changeDataSource, each topic config always gets a new pool, because there are
            // no old pools to reuse.
            DataSource dataSource = dataSourceCreator.createDataSource(dbConfig);
            ConfigDataSource configDataSource = new ConfigDataSource(dataSource, dbConfig);
            for (String topic : dbConfig.getTopics()) {
                suDataSource.addTopicDataSource(topic, configDataSource);
            }
        }
    }

    /**
     * One entry is taken as default whether or not isDefault is set; otherwise the last entry with
     * isDefault wins and is removed, and an empty list or none flagged returns null with the list
     * untouched. Example: [A, B(default), C] returns B and leaves [A, C].
     */
    private DBConfig findDefault(List<DBConfig> dbConfigs) {
        if (dbConfigs.size() == 1) {
            DBConfig dbConfig = dbConfigs.get(0);
            dbConfigs.remove(0);
            return dbConfig;
        }
        int index = 0;
        DBConfig defaultConfig = null;
        for (int i = 0; i < dbConfigs.size(); i++) {
            DBConfig dbConfig = dbConfigs.get(i);
            if (dbConfig.isDefault()) {
                index = i;
                defaultConfig = dbConfig;
            }
        }
        if (defaultConfig == null) {
            return null;
        }
        dbConfigs.remove(index);
        return defaultConfig;
    }

    /**
     * Looks up close only among the methods declared by the pool's own runtime class, not
     * inherited ones; a missing method, an access failure or an exception thrown by close all
     * become a ServiceException naming the su from the pool's DBConfig.
     */
    private void closeConfigDataSource(ConfigDataSource configDataSource) {
        DataSource dataSource = configDataSource.getDataSource();
        String su = configDataSource.getDbConfig().getSu();
        try {
            Class<? extends DataSource> clazz = dataSource.getClass();
            Method closeMethod = clazz.getDeclaredMethod("close");
            closeMethod.invoke(dataSource);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            throw new ServiceException("close dataSource fail, su:" + su + ", err:" + e.getMessage());
        }
    }
}
