/*
 * Request body for updating sharding data around a primary GlsData. It names the su to append to
 * and carries a re-partition flag, a DataDimension and an array of GlsUpdateElement items, each
 * mapped to JSON by Jackson. equals and hashCode handle the array by content with Arrays.equals
 * and Arrays.hashCode, so element order matters and each element is compared through
 * GlsUpdateElement.equals.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class GlsUpdatePrimaryParameter implements Serializable {

    /**
     * Typed as GlsData, so a subclass instance can be held here, but equality still requires
     * matching runtime classes.
     */
    @JsonProperty("primary")
    private GlsData primary;
    /**
     * The JSON key is appendToSu, while the field and accessors use appendToSU.
     */
    @JsonProperty("appendToSu")
    private String appendToSU;
    @JsonProperty("refragmentShardingDataID")
    private boolean refragmentShardingDataID;
    @JsonProperty("dimension")
    private DataDimension dimension;
    @JsonProperty("elements")
    private GlsUpdateElement[] elements;

    public GlsData getPrimary() {
        return primary;
    }

    public void setPrimary(GlsData primary) {
        this.primary = primary;
    }

    public String getAppendToSU() {
        return appendToSU;
    }

    public void setAppendToSU(String appendToSU) {
        this.appendToSU = appendToSU;
    }

    public boolean isRefragmentShardingDataID() {
        return refragmentShardingDataID;
    }

    public void setRefragmentShardingDataID(boolean refragmentShardingDataID) {
        this.refragmentShardingDataID = refragmentShardingDataID;
    }

    public DataDimension getDimension() {
        return dimension;
    }

    public void setDimension(DataDimension dimension) {
        this.dimension = dimension;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show in this parameter and in
     * its hash.
     */
    public GlsUpdateElement[] getElements() {
        return elements;
    }

    public void setElements(GlsUpdateElement[] elements) {
        this.elements = elements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlsUpdatePrimaryParameter that = (GlsUpdatePrimaryParameter) o;
        // Objects.equals on the boolean flag boxes both values, giving the same result as ==.
        return Objects.equals(primary, that.primary) && Objects.equals(appendToSU, that.appendToSU) &&
                Objects.equals(refragmentShardingDataID, that.refragmentShardingDataID) &&
                Objects.equals(dimension, that.dimension) && Arrays.equals(elements, that.elements);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(primary, appendToSU, refragmentShardingDataID, dimension);
        result = 31 * result + Arrays.hashCode(elements);
        return result;
    }

    @Override
    public String toString() {
        // The boolean flag is printed inside quotes as though it were a string, e.g.
        // refragmentShardingDataID='true'.
        return "GlsUpdatePrimaryParameter{" +
                "primary=" + primary +
                ", appendToSU='" + appendToSU + '\'' +
                ", refragmentShardingDataID='" + refragmentShardingDataID + '\'' +
                ", dimension=" + dimension +
                ", elements=" + Arrays.toString(elements) +
                '}';
    }
}
