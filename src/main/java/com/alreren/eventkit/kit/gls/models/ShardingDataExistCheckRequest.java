/*
 * Pairs a DataDimension with a single GlsData element as a Jackson-mapped request body, under the
 * JSON names "dimension" and "element".
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Java serialization of an instance also needs the DataDimension and GlsData it points to to be
 * serializable; otherwise writing it throws NotSerializableException.
 */
public class ShardingDataExistCheckRequest implements Serializable {

    @JsonProperty("dimension")
    private DataDimension dimension;

    @JsonProperty("element")
    private GlsData element;

    @Override
    public String toString() {
        return "ShardingDataExistCheckRequest{" +
                "dimension=" + dimension +
                ", elements=" + element +
                '}';
    }

    /**
     * Two requests are equal when both fields match by Objects.equals, with null matching null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShardingDataExistCheckRequest that = (ShardingDataExistCheckRequest) o;
        return Objects.equals(dimension, that.dimension) && Objects.equals(element, that.element);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension, element);
    }

    public DataDimension getDimension() {
        return dimension;
    }

    public void setDimension(DataDimension dimension) {
        this.dimension = dimension;
    }

    public GlsData getElement() {
        return element;
    }

    public void setElement(GlsData element) {
        this.element = element;
    }

}
