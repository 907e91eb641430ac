/*
 * LookupArgs pairs one Dimension with one Element, matching the parameters of GLSInterface.lookup.
 * It exists as one Jackson-mapped object for serialized calls.
 */
package com.alreren.eventkit.common.model.glsdlf;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LookupArgs {
    @JsonProperty("dimesion")
    private Dimension dimesion;

    @JsonProperty("element")
    private Element element;

    public LookupArgs() {}

    @Override
    public String toString() {
        return "LookupArgs{" +
                "dimesion=" + dimesion +
                ", element=" + element +
                '}';
    }

    public Dimension getDimesion() {
        return dimesion;
    }

    public void setDimesion(Dimension dimesion) {
        this.dimesion = dimesion;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }
}
