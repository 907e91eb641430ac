package com.alreren.eventkit.kit.db.creator;

import com.alreren.eventkit.common.config.DBConfig;

import javax.sql.DataSource;

/**
 * 数据源创建器。
 *
 * @description: 数据源创建器
 * @comment 用于生产数据源
 */
public interface DataSourceCreator {

    /**
     * 创建数据源
     * @param dbConfig 数据库配置
     * @return 数据源
     */
    DataSource createDataSource(DBConfig dbConfig);
}
