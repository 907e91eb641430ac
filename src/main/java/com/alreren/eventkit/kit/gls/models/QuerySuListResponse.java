/*
 * Holds the reply to an su list query as Jackson maps it from JSON: a GlsDimension and a List of
 * SuTypeWrapper entries, under "dimension" and "suTypes".
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class QuerySuListResponse {

    @JsonProperty("dimension")
    private GlsDimension dimension;

    @JsonProperty("suTypes")
    private List<SuTypeWrapper> suTypes;

    @Override
    public String toString() {
        return "QuerySuListResponse{" +
                "dimension=" + dimension +
                ", suTypes=" + suTypes +
                '}';
    }

    /**
     * Compares suTypes through List.equals. Two responses match only when their lists hold equal
     * SuTypeWrapper entries in the same order, and a null list equals only another null list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuerySuListResponse that = (QuerySuListResponse) o;
        return Objects.equals(dimension, that.dimension) && Objects.equals(suTypes, that.suTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension, suTypes);
    }

    public GlsDimension getDimension() {
        return dimension;
    }

    public void setDimension(GlsDimension dimension) {
        this.dimension = dimension;
    }

    public List<SuTypeWrapper> getSuTypes() {
        return suTypes;
    }

    public void setSuTypes(List<SuTypeWrapper> suTypes) {
        this.suTypes = suTypes;
    }

}
