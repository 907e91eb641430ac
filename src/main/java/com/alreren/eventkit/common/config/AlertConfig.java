/*
 * Mutable settings bean holding the topic name that alerts go to; equality, hash code and text
 * form all depend on that one field.
 */
package com.alreren.eventkit.common.config;

import java.util.Objects;

/**
 * Alert settings: the topic alerts are published to.
 */
public class AlertConfig {
    private String topicName;

    /**
     * Equal only to an object of exactly this class with the same topic name. Two null names count
     * as equal, and a subclass instance never matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AlertConfig that = (AlertConfig) o;
        return Objects.equals(topicName, that.topicName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicName);
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @Override
    public String toString() {
        return "AlertConfig{" +
                "topicName='" + topicName + '\'' +
                '}';
    }
}
