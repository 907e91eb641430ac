/*
 * Declares the beans behind routing by su. A HikariCP-backed DataSourceCreator is declared when
 * HikariDataSource is on the classpath, along with one DynamicDataSource that holds the pools and
 * a DynamicDataSourceOperator that builds pools with the creator and registers them in that
 * holder. Two listeners share the operator: the initializer fills the holder once the application
 * has started, and the change listener updates it on each ConfigChangeEvent.
 */
package com.alreren.eventkit.kit.db;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.db.creator.DataSourceCreator;
import com.alreren.eventkit.kit.db.creator.HikariDataSourceCreator;
import com.alreren.eventkit.kit.db.listener.DbConfigChangeListener;
import com.alreren.eventkit.kit.db.model.DynamicDataSource;
import com.alreren.eventkit.kit.db.operator.DynamicDataSourceOperator;
import com.zaxxer.hikari.HikariDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;

/**
 * 动态数据源配置类。
 *
 * @description: 动态数据源配置类
 */
public class DynamicDataSourceAutoConfiguration {

    /**
     * Read only by the initializer bean, which takes the startup database configs from it.
     */
    @Autowired
    private ServiceConfigsProperties config;
    /**
     * 如果Hikari 支持, 优先创建Hikari
     *
     * @return HikariDataSourceCreator
     */
    @Bean
    @ConditionalOnClass(HikariDataSource.class)
    public HikariDataSourceCreator hikariDataSourceCreator() {
        return new HikariDataSourceCreator();
    }

    /**
     * 创建动态数据源
     */
    @Bean
    public DynamicDataSource dataSource() {
        return new DynamicDataSource();
    }

    /**
     *  创建动态数据源操作	
     * @param dataSourceCreator 根据配置创建数据源
     * @param dynamicDataSource 动态数据源
     * @return 动态数据源操作器
     */
    @Bean
    public DynamicDataSourceOperator dynamicDataSourceOperator(DataSourceCreator dataSourceCreator,DynamicDataSource dynamicDataSource) {
        // The creator is resolved by type, so a DataSourceCreator bean must exist; the Hikari one
        // is the only one declared here.
        return new DynamicDataSourceOperator(dataSourceCreator,dynamicDataSource);
    }
    /**
     *  数据库配置修改处理器
     */
    @Bean
    public DbConfigChangeListener dbConfigChangeListener(DynamicDataSourceOperator operator) {
        return new DbConfigChangeListener(operator);
    }


    @Bean
    public DynamicDataSourceInitializer dynamicDataSourceInitializer(DynamicDataSourceOperator operator) {
        return new DynamicDataSourceInitializer(operator,config);
    }
}
