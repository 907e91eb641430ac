/*
 * CheckElement is a Jackson-mapped record of four strings, cifType, cifClass, cifKey and cifValue,
 * plus an int effect, under JSON names equal to the field names. It has only plain getters and
 * setters, with no validation or defaults beyond Java's.
 */
package com.alreren.eventkit.common.model.glsdlf;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CheckElement {
    @JsonProperty("cifType")
    private String cifType;

    @JsonProperty("cifClass")
    private String cifClass;

    @JsonProperty("cifKey")
    private String cifKey;

    @JsonProperty("cifValue")
    private String cifValue;

    /**
     * A primitive int, so when "effect" is absent from the input JSON it keeps the default 0.
     */
    @JsonProperty("effect")
    private int effect;

    public String getCifType() {
        return cifType;
    }

    public void setCifType(String cifType) {
        this.cifType = cifType;
    }

    public String getCifClass() {
        return cifClass;
    }

    public void setCifClass(String cifClass) {
        this.cifClass = cifClass;
    }

    public String getCifKey() {
        return cifKey;
    }

    public void setCifKey(String cifKey) {
        this.cifKey = cifKey;
    }

    public String getCifValue() {
        return cifValue;
    }

    public void setCifValue(String cifValue) {
        this.cifValue = cifValue;
    }

    public int getEffect() {
        return effect;
    }

    public void setEffect(int effect) {
        this.effect = effect;
    }
}
