package com.alreren.eventkit.common.config;

import java.util.HashSet;
import java.util.Objects;

/**
 * Settings for one database entry. Entries are grouped by su; one entry per su is the default data
 * source and the others serve the topics they list.
 *
 * equals and hashCode cover every field except name, which is only a label, so any change that
 * can affect which pools exist or how they are built makes two configs unequal.
 */
public class DBConfig {
    private String name;
    /**
     * Database kind, matched case-insensitively: mysql, postgres, oracle, mssql, db2 or teradata.
     */
    private String type;
    private String su;
    private HashSet<String> topics;
    private boolean isDefault;
    /**
     * host:port of the database server.
     */
    private String addr;
    private String user;
    private String password;
    private String database;
    /**
     * Appended verbatim to the jdbc url, so it must carry its own leading delimiter, e.g. "?useSSL=false".
     */
    private String params;
    private boolean debug;
    private DBPoolConfig dbPoolConfig;

    /**
     * True when newDbConfig would need a different pool than this one: type, addr, user, password,
     * database, params or the pool settings differ. The same instance gives false. A null argument
     * gives false, as in CacheConfig.
     */
    public boolean compareDbChanged(DBConfig newDbConfig) {
        if (this == newDbConfig) {
            return false;
        }
        if (newDbConfig == null || getClass() != newDbConfig.getClass()) {
            return false;
        }
        return !(Objects.equals(type, newDbConfig.type) &&
                Objects.equals(addr, newDbConfig.addr) &&
                Objects.equals(user, newDbConfig.user) &&
                Objects.equals(password, newDbConfig.password) &&
                Objects.equals(database, newDbConfig.database) &&
                Objects.equals(params, newDbConfig.params) &&
                Objects.equals(dbPoolConfig, newDbConfig.dbPoolConfig));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DBConfig that = (DBConfig) o;
        return isDefault == that.isDefault &&
                debug == that.debug &&
                Objects.equals(type, that.type) &&
                Objects.equals(su, that.su) &&
                Objects.equals(topics, that.topics) &&
                Objects.equals(addr, that.addr) &&
                Objects.equals(user, that.user) &&
                Objects.equals(password, that.password) &&
                Objects.equals(database, that.database) &&
                Objects.equals(params, that.params) &&
                Objects.equals(dbPoolConfig, that.dbPoolConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, su, topics, isDefault, addr, user, password, database, params, debug, dbPoolConfig);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSu() {
        return su;
    }

    public void setSu(String su) {
        this.su = su;
    }

    public HashSet<String> getTopics() {
        return topics;
    }

    public void setTopics(HashSet<String> topics) {
        this.topics = topics;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public DBPoolConfig getDbPoolConfig() {
        return dbPoolConfig;
    }

    public void setDbPoolConfig(DBPoolConfig dbPoolConfig) {
        this.dbPoolConfig = dbPoolConfig;
    }

    /**
     * The password is never printed, only whether one is set.
     */
    @Override
    public String toString() {
        return "DBConfig{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", su='" + su + '\'' +
                ", topics=" + topics +
                ", isDefault=" + isDefault +
                ", addr='" + addr + '\'' +
                ", user='" + user + '\'' +
                ", password='" + (password == null ? null : "******") + '\'' +
                ", database='" + database + '\'' +
                ", params='" + params + '\'' +
                ", debug=" + debug +
                ", dbPoolConfig=" + dbPoolConfig +
                '}';
    }
}
