/*
 * Holds five int database pool and query limit settings that read 0 until set; no setter checks
 * ranges. equals compares all five by value and hashCode hashes the same five, so two configs with
 * the same numbers are equal and share a hash.
 */
package com.alreren.eventkit.common.config;

import java.util.Objects;

public class DBPoolConfig {
    private int maxIdleConns;
    private int maxOpenConns;
    private int defaultQueryLimit;
    private int maxLimitValue;
    private int maxLifeValue;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance is never equal to an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DBPoolConfig that = (DBPoolConfig) o;
        // All five fields have to match; configs that differ only in maxLifeValue, such as 30
        // against 60, are unequal.
        return
                maxIdleConns == that.maxIdleConns &&
                        maxOpenConns == that.maxOpenConns &&
                        defaultQueryLimit == that.defaultQueryLimit &&
                        maxLimitValue == that.maxLimitValue &&
                        maxLifeValue == that.maxLifeValue;
    }

    @Override
    public int hashCode() {
        // Same fields in the same order as equals, which keeps equal objects on equal hashes.
        return Objects.hash(maxIdleConns, maxOpenConns, defaultQueryLimit, maxLimitValue, maxLifeValue);
    }

    public int getMaxIdleConns() {
        return maxIdleConns;
    }

    public void setMaxIdleConns(int maxIdleConns) {
        this.maxIdleConns = maxIdleConns;
    }

    public int getMaxOpenConns() {
        return maxOpenConns;
    }

    public void setMaxOpenConns(int maxOpenConns) {
        this.maxOpenConns = maxOpenConns;
    }

    public int getDefaultQueryLimit() {
        return defaultQueryLimit;
    }

    public void setDefaultQueryLimit(int defaultQueryLimit) {
        this.defaultQueryLimit = defaultQueryLimit;
    }

    public int getMaxLimitValue() {
        return maxLimitValue;
    }

    public void setMaxLimitValue(int maxLimitValue) {
        this.maxLimitValue = maxLimitValue;
    }

    public int getMaxLifeValue() {
        return maxLifeValue;
    }

    public void setMaxLifeValue(int maxLifeValue) {
        this.maxLifeValue = maxLifeValue;
    }

    @Override
    public String toString() {
        // Prints the same five fields that equals compares.
        return "DBPoolConfig{" +
                "maxIdleConns=" + maxIdleConns +
                ", maxOpenConns=" + maxOpenConns +
                ", defaultQueryLimit=" + defaultQueryLimit +
                ", maxLimitValue=" + maxLimitValue +
                ", maxLifeValue=" + maxLifeValue +
                '}';
    }
}
