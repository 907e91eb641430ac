/*
 * Maps each supported database type name to the JDBC driver class used for it.
 */
package com.alreren.eventkit.kit.db.enums;

import com.alreren.eventkit.common.exception.ServiceException;

/**
 * 数据库类型与 JDBC 驱动类。
 */
public enum DbType {
    MYSQL("mysql", "com.mysql.cj.jdbc.Driver"),
    POSTGRES("postgres", "org.postgresql.Driver"),
    ORACLE("oracle", "oracle.jdbc.OracleDriver"),
    MSSQL("mssql", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    DB2("db2", "com.ibm.db2.jcc.DB2Driver"),
    TERADATA("teradata", "com.teradata.jdbc.TeraDriver");

    private final String type;
    private final String driver;

    DbType(String type, String driver) {
        this.type = type;
        this.driver = driver;
    }

    /**
     * The lookup ignores case, so "MySQL" yields com.mysql.cj.jdbc.Driver. A null or unlisted type
     * matches nothing and raises a ServiceException that names the type.
     */
    public static String driverName(String type) {
        for (DbType dbType : values()) {
            if (dbType.type.equalsIgnoreCase(type)) {
                return dbType.driver;
            }
        }
        throw new ServiceException("SY99999999", "Unsupported database type: %s", type);
    }
}
