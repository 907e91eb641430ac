/*
 * PrimarySu is the Jackson-mapped result of a GLSInterface lookup: a type and an id string under
 * the JSON keys "dcnType" and "dcnId".
 */
package com.alreren.eventkit.common.model.glsdlf;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PrimarySu {
    @JsonProperty("dcnType")
    private String suType;

    @JsonProperty("dcnId")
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
}
