/*
 * LoadRedisParameter is a Jackson-mapped holder for three ints, pos, slice and part, each keeping
 * 0 when absent from the JSON; it has only getters and setters.
 */
package com.alreren.eventkit.common.model.glsdlf;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LoadRedisParameter {
    @JsonProperty("pos")
    private int pos;

    @JsonProperty("slice")
    private int slice;

    @JsonProperty("part")
    private int part;

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getSlice() {
        return slice;
    }

    public void setSlice(int slice) {
        this.slice = slice;
    }

    public int getPart() {
        return part;
    }

    public void setPart(int part) {
        this.part = part;
    }
}
