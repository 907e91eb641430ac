/*
 * Describes one su type entry in JSON via Jackson: a GlsTopic, the suType string and a List of su
 * strings, under the keys "topic", "suType" and "suList". The query request's array and the
 * response's list both hold instances of it, so its equals and hashCode decide when those
 * containers compare equal.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class SuTypeWrapper {

    @JsonProperty("topic")
    private GlsTopic topic;

    @JsonProperty("suType")
    private String suType;

    @JsonProperty("suList")
    private List<String> suList;

    @Override
    public String toString() {
        return "SuTypeWrapper{" +
                "topic=" + topic +
                ", suType='" + suType + '\'' +
                ", suList=" + suList +
                '}';
    }

    /**
     * All three fields take part, and suList compares element by element in order, so ["a","b"]
     * and ["b","a"] differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SuTypeWrapper that = (SuTypeWrapper) o;
        return Objects.equals(topic, that.topic) && Objects.equals(suType, that.suType) && Objects.equals(suList, that.suList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, suType, suList);
    }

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

    public List<String> getSuList() {
        return suList;
    }

    public void setSuList(List<String> suList) {
        this.suList = suList;
    }

}
