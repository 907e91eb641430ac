/*
 * Pairs an su type with an su id for JSON exchange; equality and hash use both fields, with nulls
 * compared safely.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class GlsPrimarySu implements Serializable {

    @JsonProperty("suType")
    private String suType;
    /**
     * The JSON key is suId, while the Java field and accessors use suID.
     */
    @JsonProperty("suId")
    private String suID;

    public String getSuType() {
        return suType;
    }

    public void setSuType(String suType) {
        this.suType = suType;
    }

    public String getSuID() {
        return suID;
    }

    public void setSuID(String suID) {
        this.suID = suID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check keeps a subclass instance unequal to a plain GlsPrimarySu with the
        // same values.
        if (o == null || getClass() != o.getClass()) return false;
        GlsPrimarySu that = (GlsPrimarySu) o;
        return Objects.equals(suType, that.suType) && Objects.equals(suID, that.suID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(suType, suID);
    }

    @Override
    public String toString() {
        return "GlsPrimarySu{" +
                "suType='" + suType + '\'' +
                ", suID='" + suID + '\'' +
                '}';
    }
}
