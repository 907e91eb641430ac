/*
 * Identifies a topic by type and id for JSON exchange; two topics are equal when both strings
 * match, nulls included.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class GlsTopic implements Serializable {

    @JsonProperty("topicType")
    private String topicType;
    /**
     * The JSON key is topicId, while the field and accessors spell it topicID.
     */
    @JsonProperty("topicId")
   private String topicID;

    public String getTopicType() {
        return topicType;
    }

    public void setTopicType(String topicType) {
        this.topicType = topicType;
    }

    public String getTopicID() {
        return topicID;
    }

    public void setTopicID(String topicID) {
        this.topicID = topicID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlsTopic glsTopic = (GlsTopic) o;
        return Objects.equals(topicType, glsTopic.topicType) && Objects.equals(topicID, glsTopic.topicID);
    }

    /**
     * Hashes the same two fields that equals compares, so equal topics hash alike, which
     * DataDimension's hash relies on.
     */
    @Override
    public int hashCode() {
        return Objects.hash(topicType, topicID);
    }

    @Override
    public String toString() {
        return "GlsTopic{" +
                "topicType='" + topicType + '\'' +
                ", topicID='" + topicID + '\'' +
                '}';
    }
}
