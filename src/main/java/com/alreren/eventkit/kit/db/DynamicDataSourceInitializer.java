package com.alreren.eventkit.kit.db;

import com.alreren.eventkit.common.config.DBConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.db.operator.DynamicDataSourceOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;

/**
 * 动态数据源初始化器。
 *
 * @description: 动态数据源初始化器
 */
public class DynamicDataSourceInitializer implements ApplicationListener<ApplicationStartedEvent> {

    private final DynamicDataSourceOperator operator;
    private final ServiceConfigsProperties config;

    public DynamicDataSourceInitializer(DynamicDataSourceOperator operator, ServiceConfigsProperties config) {
        this.operator = operator;
        this.config = config;
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        // Groups every configured DB by its su and drops the config map's own keys. Example:
        // configs c1(su "a"), c2(su "a"), c3(su "b") give {a=[c1,c2], b=[c3]}. An entry without su
        // is left out: no handler context can reach it.
        Map<String, DBConfig> dbs = config.getDb();
        Map<String,List<DBConfig>> suDBConfig = new HashMap<> ();
        for (DBConfig dbConfig : dbs.values()) {
            String su = dbConfig.getSu();
            if (su == null) {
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
        // Runs once, when the application has started, and builds every data source in a single
        // call after grouping is complete.
        operator.initDataSource(suDBConfig);
    }
}
