/*
 * Holds five int connection pool settings that read 0 until set; no setter checks ranges. Equality
 * is by value over all five fields, and hashCode hashes the same five, so two configs with
 * identical numbers are equal and share a hash.
 */
package com.alreren.eventkit.common.config;

import java.util.Objects;

public class CachePoolConfig {
    private int poolSize;
    private int minIdleConns;
    private int maxConnAgeSeconds;
    private int poolTimeoutSeconds;
    private int idleTimeoutSeconds;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals an instance
        // of this class, even with the same numbers.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CachePoolConfig that = (CachePoolConfig) o;
        // All five fields have to match; a difference in one, such as poolSize 10 against 20,
        // makes the configs unequal.
        return poolSize == that.poolSize &&
                minIdleConns == that.minIdleConns &&
                maxConnAgeSeconds == that.maxConnAgeSeconds &&
                poolTimeoutSeconds == that.poolTimeoutSeconds &&
                idleTimeoutSeconds == that.idleTimeoutSeconds;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the five ints in the same order equals compares them, so equal
        // objects always give equal hashes.
        return Objects.hash(poolSize, minIdleConns, maxConnAgeSeconds, poolTimeoutSeconds, idleTimeoutSeconds);
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public int getMinIdleConns() {
        return minIdleConns;
    }

    public void setMinIdleConns(int minIdleConns) {
        this.minIdleConns = minIdleConns;
    }

    public int getMaxConnAgeSeconds() {
        return maxConnAgeSeconds;
    }

    public void setMaxConnAgeSeconds(int maxConnAgeSeconds) {
        this.maxConnAgeSeconds = maxConnAgeSeconds;
    }

    public int getPoolTimeoutSeconds() {
        return poolTimeoutSeconds;
    }

    public void setPoolTimeoutSeconds(int poolTimeoutSeconds) {
        this.poolTimeoutSeconds = poolTimeoutSeconds;
    }

    public int getIdleTimeoutSeconds() {
        return idleTimeoutSeconds;
    }

    public void setIdleTimeoutSeconds(int idleTimeoutSeconds) {
        this.idleTimeoutSeconds = idleTimeoutSeconds;
    }

    @Override
    public String toString() {
        // Lists all five settings, which is the same set equals compares.
        return "CachePoolConfig{" +
                "poolSize=" + poolSize +
                ", minIdleConns=" + minIdleConns +
                ", maxConnAgeSeconds=" + maxConnAgeSeconds +
                ", poolTimeoutSeconds=" + poolTimeoutSeconds +
                ", idleTimeoutSeconds=" + idleTimeoutSeconds +
                '}';
    }
}
