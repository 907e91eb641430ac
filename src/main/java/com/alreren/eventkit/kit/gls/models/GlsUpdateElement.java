/*
 * Extends GlsData into an update item that adds a source class, a source id and an int state. It
 * declares its own glsType, glsClass and dataId fields under the same JSON names and overrides all
 * six inherited accessors to use them, so values set through these accessors live in this class,
 * not in GlsData. Equality requires the same runtime class, passes through GlsData.equals and then
 * compares every field here; the hash likewise folds in the GlsData hash.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class GlsUpdateElement extends GlsData implements Serializable {

    /**
     * These fields hide the same-named private fields of GlsData, and GlsData's own equals,
     * hashCode and toString still read its copies.
     */
    @JsonProperty("glsType")
    private String glsType;
    @JsonProperty("glsClass")
    private String glsClass;
    @JsonProperty("dataId")
    private String dataId;
    @JsonProperty("sourceClass")
    private String sourceClass;
    @JsonProperty("sourceId")
    private String sourceID;
    /**
     * Holds 0 when never set, the same value as Constants.GlsUpdateElementIgnoreState.
     */
    @JsonProperty("state")
    private int state;

    /**
     * Prints this class's six fields only, not GlsData's copies.
     */
    @Override
    public String toString() {
        return "GlsUpdateElement{" +
                "glsType='" + glsType + '\'' +
                ", glsClass='" + glsClass + '\'' +
                ", dataId='" + dataId + '\'' +
                ", sourceClass='" + sourceClass + '\'' +
                ", sourceID='" + sourceID + '\'' +
                ", state=" + state +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        GlsUpdateElement that = (GlsUpdateElement) o;
        return state == that.state && Objects.equals(glsType, that.glsType) &&
                Objects.equals(glsClass, that.glsClass) && Objects.equals(dataId, that.dataId) &&
                Objects.equals(sourceClass, that.sourceClass) && Objects.equals(sourceID, that.sourceID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), glsType, glsClass, dataId, sourceClass, sourceID, state);
    }

    public String getSourceClass() {
        return sourceClass;
    }

    public void setSourceClass(String sourceClass) {
        this.sourceClass = sourceClass;
    }

    public String getSourceID() {
        return sourceID;
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String getGlsType() {
        return glsType;
    }

    @Override
    public void setGlsType(String glsType) {
        this.glsType = glsType;
    }

    @Override
    public String getGlsClass() {
        return glsClass;
    }

    @Override
    public void setGlsClass(String glsClass) {
        this.glsClass = glsClass;
    }

    @Override
    public String getDataId() {
        return dataId;
    }

    @Override
    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
}
