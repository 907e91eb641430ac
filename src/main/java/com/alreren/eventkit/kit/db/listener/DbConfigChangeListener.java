/*
 * Reacts to a ConfigChangeEvent by comparing the old and new database config maps. When they
 * differ, it regroups both by su and hands them to the operator, old first and new second, for
 * changeDataSource to apply.
 */
package com.alreren.eventkit.kit.db.listener;

import com.alreren.eventkit.common.config.DBConfig;
import com.alreren.eventkit.kit.config.refresh.ConfigChangeEvent;
import com.alreren.eventkit.kit.db.operator.DynamicDataSourceOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationListener;

/**
 * 数据库配置监听器。
 *
 * @description: 数据库配置监听器
 */
public class DbConfigChangeListener implements ApplicationListener<ConfigChangeEvent> {



    private final DynamicDataSourceOperator operator;
    /**
     *  构造器
     * @param operator 动态数据源操作器
     */
    public DbConfigChangeListener(DynamicDataSourceOperator operator) {
        this.operator = operator;
    }

    @Override
    public void onApplicationEvent(ConfigChangeEvent event) {
        // 对比新旧数据库配置
        Map<String, DBConfig> newDbs = event.getNewConfig().getDb();
        Map<String, DBConfig> oldDbs = event.getOldConfig().getDb();
        // Map equality depends on DBConfig.equals; an unchanged map leaves every pool untouched
        // and skips the regrouping.
        if (newDbs.equals(oldDbs)) {
            return;
        }
        // 按 su 分组
        Map<String, List<DBConfig>> newSuDBConfig = suDBConfig(newDbs);
        Map<String, List<DBConfig>> oldSuDBConfig = suDBConfig(oldDbs);
       operator.changeDataSource(oldSuDBConfig,newSuDBConfig);
    }




    /**
     *  按 su 分组
     * @param dbs 数据库配置
     * @return 按 su 分组的数据库配置
     */
    private Map<String,List<DBConfig>> suDBConfig(Map<String, DBConfig> dbs) {
        // Example: d1(su "a"), d2(su "a"), d3(su "b") give {a=[d1,d2], b=[d3]}, and the original
        // map keys are dropped.
        Map<String,List<DBConfig>> suDBConfig = new HashMap<> ();
        for (DBConfig dbConfig : dbs.values()) {
            String su = dbConfig.getSu();
            if (su == null) {
                // A config without su is left out and so never reaches the operator.
                continue;
            }
            if (suDBConfig.containsKey(su)) {
                suDBConfig.get(su).add(dbConfig);
            } else {
                List<DBConfig> dbConfigs = new ArrayList<>();
                dbConfigs.add(dbConfig);
                suDBConfig.put(su, dbConfigs);
            }
        }
        // An empty input gives an empty map, not null.
        return suDBConfig;
    }

}
