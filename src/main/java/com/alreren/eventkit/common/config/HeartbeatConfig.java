/*
 * Mutable settings bean pairing a heartbeat topic name with an interval in seconds; both fields
 * take part in equality, hash code and text form.
 */
package com.alreren.eventkit.common.config;

import java.util.Objects;

/**
 * Heartbeat settings. intervalSeconds is a boxed Integer and stays null when not configured.
 */
public class HeartbeatConfig {
    private String topicName;
    /**
     * An unset interval stays null rather than 0, so a caller can tell a missing setting apart
     * from a zero one before unboxing.
     */
    private Integer intervalSeconds;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HeartbeatConfig that = (HeartbeatConfig) o;
        // Objects.equals compares the boxed intervals by value, so two configs that are both
        // unset, or both set to the same number, are equal.
        return Objects.equals(topicName, that.topicName) &&
                Objects.equals(intervalSeconds, that.intervalSeconds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicName, intervalSeconds);
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public Integer getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(Integer intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public String toString() {
        return "HeartbeatConfig{" +
                "topicName='" + topicName + '\'' +
                ", intervalSeconds=" + intervalSeconds +
                '}';
    }
}
