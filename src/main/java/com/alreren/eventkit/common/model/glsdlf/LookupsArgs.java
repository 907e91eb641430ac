/*
 * LookupsArgs pairs one Dimension with a list of Elements, matching the parameters of
 * GLSInterface.lookups. It is a Jackson-mapped bean with a no-argument constructor and setters.
 */
package com.alreren.eventkit.common.model.glsdlf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LookupsArgs {
    @JsonProperty("dimesion")
    private Dimension dimesion;

    @JsonProperty("elements")
    private List<Element> elements;

    public LookupsArgs() {}

    @Override
    public String toString() {
        // An unset elements list prints as "null". Each Element prints by default identity, since
        // Element does not override toString.
        return "LookupsArgs{" +
                "dimesion=" + dimesion +
                ", elements=" + elements +
                '}';
    }

    public Dimension getDimesion() {
        return dimesion;
    }

    public void setDimesion(Dimension dimesion) {
        this.dimesion = dimesion;
    }

    public List<Element> getElements() {
        return elements;
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }
}
