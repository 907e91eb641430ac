/*
 * Value object of three strings (type, class and data id), mapped to JSON by Jackson and compared
 * on all three with nulls handled by Objects.equals.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class GlsData implements Serializable {
    @JsonProperty("glsType")
    private String glsType;
    @JsonProperty("glsClass")
    private String glsClass;
    @JsonProperty("dataId")
    private String dataId;

    public String getGlsType() {
        return glsType;
    }

    public void setGlsType(String glsType) {
        this.glsType = glsType;
    }

    public String getGlsClass() {
        return glsClass;
    }

    public void setGlsClass(String glsClass) {
        this.glsClass = glsClass;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing runtime classes means a GlsData never equals a GlsUpdateElement, even with the
        // same three values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlsData glsData = (GlsData) o;
        // Reads this class's own private fields rather than the getters, so subclasses that
        // override the accessors do not change what is compared here.
        return Objects.equals(glsType, glsData.glsType) && Objects.equals(glsClass, glsData.glsClass) && Objects.equals(dataId, glsData.dataId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(glsType, glsClass, dataId);
    }

    @Override
    public String toString() {
        return "GlsData{" + "glsType='" + glsType + '\'' + ", glsClass='" + glsClass + '\'' + ", dataId='" + dataId + '\'' + '}';
    }
}
