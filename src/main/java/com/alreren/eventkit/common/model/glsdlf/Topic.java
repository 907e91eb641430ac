/*
 * Topic is a Jackson-mapped type and id pair nested in Dimension, under JSON keys "topicType" and
 * "topicId". Its fluent setters return this, so build() can start a chain.
 */
package com.alreren.eventkit.common.model.glsdlf;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Topic {
    @JsonProperty("topicType")
    private String topicType;

    @JsonProperty("topicId")
    private String topicID;

    public String getTopicType() {
        return topicType;
    }

    public Topic setTopicType(String topicType) {
        this.topicType = topicType;
        return this;
    }

    public String getTopicID() {
        return topicID;
    }

    public Topic setTopicID(String topicID) {
        this.topicID = topicID;
        return this;
    }

    public static Topic build() {
        return new Topic();
    }
}
