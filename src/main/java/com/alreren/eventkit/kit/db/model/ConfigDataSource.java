/*
 * Pairs a built pool with the DBConfig it was made from, so a later config can be checked against
 * it before deciding to replace the pool.
 */
package com.alreren.eventkit.kit.db.model;

import com.alreren.eventkit.common.config.DBConfig;

import javax.sql.DataSource;

/**
 * 带配置的数据源。
 *
 * @description: 带配置的数据源
 * @comment 用于动态数据源的初始化和刷新
 */
public class ConfigDataSource {

    private final DataSource dataSource;
    private final DBConfig dbConfig;

    public ConfigDataSource(DataSource dataSource, DBConfig dbConfig) {
        this.dataSource = dataSource;
        this.dbConfig = dbConfig;
    }

    public boolean changed(DBConfig anotherDbConfig){
        // The answer comes wholly from DBConfig.compareDbChanged on the stored config.
        return dbConfig.compareDbChanged(anotherDbConfig);
    }
    public DataSource getDataSource() {
        return dataSource;
    }

    public DBConfig getDbConfig() {
        return dbConfig;
    }
}
