/*
 * Carries an su list query as a Jackson-mapped body: one GlsDimension plus an array of
 * SuTypeWrapper entries, under the JSON names "dimension" and "suTypes".
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Objects;

public class QuerySuListRequest {

    @JsonProperty("dimension")
    private GlsDimension dimension;

    @JsonProperty("suTypes")
    private SuTypeWrapper[] suTypes;

    @Override
    public String toString() {
        return "QuerySuListRequest{" +
                "dimension=" + dimension +
                ", suTypes=" + Arrays.toString(suTypes) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuerySuListRequest that = (QuerySuListRequest) o;
        return Objects.equals(dimension, that.dimension) && Arrays.equals(suTypes, that.suTypes);
    }

    /**
     * Mixes the dimension hash with the array's content hash, so it agrees with the element-wise
     * Arrays.equals test. With both fields null the result is 31 * 31 + 0 = 961.
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(dimension);
        result = 31 * result + Arrays.hashCode(suTypes);
        return result;
    }

    public GlsDimension getDimension() {
        return dimension;
    }

    public void setDimension(GlsDimension dimension) {
        this.dimension = dimension;
    }

    /**
     * Returns the stored array itself, so changes to its elements show in this request.
     */
    public SuTypeWrapper[] getSuTypes() {
        return suTypes;
    }

    public void setSuTypes(SuTypeWrapper[] suTypes) {
        this.suTypes = suTypes;
    }

}
