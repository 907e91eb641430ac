/*
 * Hands out connections from whichever DataSource the subclass picks. Both getConnection overloads
 * delegate to determineDataSource(), which is asked again on every call, so the target can change
 * between calls.
 */
package com.alreren.eventkit.kit.db.model;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 路由数据源基类：连接取自 determineDataSource() 选出的数据源。
 */
public abstract class AbstractDataSource extends org.springframework.jdbc.datasource.AbstractDataSource {

    /**
     * Called once per getConnection, so it must return a usable DataSource each time.
     */
    protected abstract DataSource determineDataSource();

    @Override
    public Connection getConnection() throws SQLException {
        return determineDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return determineDataSource().getConnection(username, password);
    }
}
