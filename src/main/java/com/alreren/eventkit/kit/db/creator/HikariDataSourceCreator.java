/*
 * Turns one DBConfig into a started HikariCP pool. The driver class comes from DbType.driverName
 * for the config's type, the JDBC URL from buildUrl, and the credentials and pool limits straight
 * from the config. buildUrl maps each supported type to its URL form and throws ServiceException
 * SY99999999 for any other, so an unknown type fails before a pool is made.
 */
package com.alreren.eventkit.kit.db.creator;

import com.alreren.eventkit.common.config.DBConfig;
import com.alreren.eventkit.common.config.DBPoolConfig;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.db.enums.DbType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.util.StringUtils;

/**
 * Hikari 数据源创建器。
 *
 * @description: Hikari 数据源创建器
 * @comment 用于创建HikariCP数据源
 */
public class HikariDataSourceCreator implements DataSourceCreator {

    private static final String HIKARI_DATASOURCE = "com.zaxxer.hikari.HikariDataSource";

    static {
        try {
            // 检测HikariCP是否引入
            Class.forName(HIKARI_DATASOURCE);
        } catch (ClassNotFoundException e) {
            // 忽略类未找到异常，表示HikariCP不可用
        }
    }


    @Override
    public DataSource createDataSource(DBConfig dbConfig) {
        // 配置HikariCP数据源
        HikariConfig config = new HikariConfig();
        String driverName = DbType.driverName(dbConfig.getType());
        config.setDriverClassName(driverName);
        String jdbcUrl = buildUrl(dbConfig);
        config.setJdbcUrl(jdbcUrl);
        config.setUsername(dbConfig.getUser());
        config.setPassword(dbConfig.getPassword());

        // 连接池配置
        DBPoolConfig dbPoolConfig = dbConfig.getDbPoolConfig();
        // maxIdleConns is used as the pool's maximum size.
        config.setMaximumPoolSize(dbPoolConfig.getMaxIdleConns());
        // maxLifeValue is in seconds; HikariCP reads maxLifetime in milliseconds.
        config.setMaxLifetime(dbPoolConfig.getMaxLifeValue() * 1000L);
        // Building from a HikariConfig starts the pool right away, and the caller gets the live
        // pool.
        return new HikariDataSource(config);
    }



    /**
     * @param dbConfig 数据库配置
     * @return jdbc连接的url
     */
    private String buildUrl(DBConfig dbConfig) {
        String url;
        // Matching ignores case, so type "MySQL" picks the mysql branch; the type must be non-null
        // here.
        switch (dbConfig.getType().toLowerCase()) {

            case "mysql":
                url = String.format("jdbc:mysql://%s/%s", dbConfig.getAddr(), dbConfig.getDatabase());
                break;
            case "postgres":
                url = String.format("jdbc:postgresql://%s/%s", dbConfig.getAddr(), dbConfig.getDatabase());
                break;
            case "oracle":
                url = String.format("jdbc:oracle:thin:@//%s/%s", dbConfig.getAddr(), dbConfig.getDatabase());
                break;
            case "mssql":  // SQL Server
                // SQL Server takes the database as a ;databaseName= property, not as a path
                // segment.
                url = String.format("jdbc:sqlserver://%s;databaseName=%s", dbConfig.getAddr(), dbConfig.getDatabase());
                break;
            case "db2":  // IBM Db2
                url = String.format("jdbc:db2://%s/%s", dbConfig.getAddr(), dbConfig.getDatabase());
                break;
            case "teradata":  // Teradata
                url = String.format("jdbc:teradata://%s/Database=%s", dbConfig.getAddr(), dbConfig.getDatabase());
                break;
            default:
                throw new ServiceException("SY99999999","Unsupported database type: "+ dbConfig.getType());
        }
        // 拼接附加参数
        if (StringUtils.hasText(dbConfig.getParams())) {
            url += dbConfig.getParams();
        }
        return url;
    }
}
