/*
 * Request body for creating sharding data: a DataDimension, a re-partition flag and an array of
 * GlsData elements, mapped to JSON through Jackson property names. Equality and hashing treat the
 * array by content, so two requests with equal elements in the same order are equal even when they
 * hold different arrays.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class CreateShardingDataRequest implements Serializable {

    @JsonProperty("dimension")
    private DataDimension dimension; 
    /**
     * The JSON key ends in lowercase Id, while GlsUpdatePrimaryParameter spells its matching key
     * with ID.
     */
    @JsonProperty("refragmentShardingDataId")
    private boolean refragmentShardingDataID;// 是否重新分区
    @JsonProperty("elements")
    private GlsData[] elements;

    public DataDimension getDimension() {
        return dimension;
    }

    public void setDimension(DataDimension dimension) {
        this.dimension = dimension;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show in this request and in its
     * hash.
     */
    public GlsData[] getElements() {
        return elements;
    }

    public void setElements(GlsData[] elements) {
        this.elements = elements;
    }

    public boolean isRefragmentShardingDataID() {
        return refragmentShardingDataID;
    }

    public void setRefragmentShardingDataID(boolean refragmentShardingDataID) {
        this.refragmentShardingDataID = refragmentShardingDataID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CreateShardingDataRequest that = (CreateShardingDataRequest) o;
        return refragmentShardingDataID == that.refragmentShardingDataID && Objects.equals(dimension, that.dimension) &&
                Arrays.equals(elements, that.elements);
    }

    @Override
    public int hashCode() {
        // A null elements array hashes as 0 through Arrays.hashCode, and two null arrays compare
        // equal in equals.
        int result = Objects.hash(dimension, refragmentShardingDataID);
        result = 31 * result + Arrays.hashCode(elements);
        return result;
    }

    @Override
    public String toString() {
        return "CreateShardingDataRequest{" +
                "dimension=" + dimension +
                ", refragmentShardingDataID=" + refragmentShardingDataID +
                ", elements=" + Arrays.toString(elements) +
                '}';
    }
}
