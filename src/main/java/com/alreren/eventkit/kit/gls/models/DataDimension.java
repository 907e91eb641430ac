/*
 * Extends GlsDimension with a GlsTopic and an su type string for JSON mapping. Equality needs the
 * same runtime class and a passing super.equals before topic and suType are compared, and the hash
 * folds in the superclass hash so the two stay consistent.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class DataDimension extends GlsDimension implements Serializable {

    @JsonProperty("topic")
    private GlsTopic topic;
    @JsonProperty("suType")
    private String suType;

    public GlsTopic getTopic() {
        return topic;
    }

    public void setTopic(GlsTopic topic) {
        this.topic = topic;
    }

    public String getSuType() {
        return suType;
    }

    public void setSuType(String suType) {
        this.suType = suType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        DataDimension that = (DataDimension) o;
        return Objects.equals(topic, that.topic) && Objects.equals(suType, that.suType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), topic, suType);
    }

    /**
     * Prints only this class's two fields; anything held by GlsDimension is left out.
     */
    @Override
    public String toString() {
        return "DataDimension{" +
                "topic=" + topic +
                ", suType='" + suType + '\'' +
                '}';
    }
}
