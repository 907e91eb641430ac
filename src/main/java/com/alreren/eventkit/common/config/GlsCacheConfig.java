package com.alreren.eventkit.common.config;

import java.util.Objects;

/**
 * Cache used by addressing (GLS). The values come from the config file and may be replaced by the
 * ones the GLS server returns. type "cluster" (any case) selects a cluster client, anything else a
 * single node; addr is host:port, or a comma-separated list for a cluster.
 */
public class GlsCacheConfig {
    private String type;
    private String addr;
    private String password;
    private boolean readOnly;
    private int poolNum;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlsCacheConfig that = (GlsCacheConfig) o;
        return readOnly == that.readOnly &&
                poolNum == that.poolNum &&
                Objects.equals(type, that.type) &&
                Objects.equals(addr, that.addr) &&
                Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, addr, password, readOnly, poolNum);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public int getPoolNum() {
        return poolNum;
    }

    public void setPoolNum(int poolNum) {
        this.poolNum = poolNum;
    }

    /**
     * The password is never printed, only whether one is set.
     */
    @Override
    public String toString() {
        return "GlsCacheConfig{" +
                "type='" + type + '\'' +
                ", addr='" + addr + '\'' +
                ", password='" + (password == null ? null : "******") + '\'' +
                ", readOnly=" + readOnly +
                ", poolNum=" + poolNum +
                '}';
    }
}
