/*
 * Element is a Jackson-mapped identifier made of a type, a class and an id, with fluent setters
 * that return this so build() can start a chain. GLSInterface receives it on its own or in a list.
 */
package com.alreren.eventkit.common.model.glsdlf;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Element {
    @JsonProperty("elementType")
    private String elementType;

    @JsonProperty("elementClass")
    private String elementClass;

    /**
     * Stored as elementID in Java but read and written under the JSON key "elementId".
     */
    @JsonProperty("elementId")
    private String elementID;

    /**
     * No-argument constructor used by build() and by deserialization.
     */
    public Element() {

    }

    public String getElementType() {
        return elementType;
    }

    public Element setElementType(String elementType) {
        this.elementType = elementType;
        return this;
    }

    public String getElementClass() {
        return elementClass;
    }

    public Element setElementClass(String elementClass) {
        this.elementClass = elementClass;
        return this;
    }

    public String getElementID() {
        return elementID;
    }

    public Element setElementID(String elementID) {
        this.elementID = elementID;
        return this;
    }

    public static Element build(){
        return new Element();
    }
}
