package com.alreren.eventkit.kit.transaction.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Reply of the confirm and cancel callbacks, encoded as {errorCode, errorMsg, response}. An error
 * code of 0 means success; any other value means failure.
 */
@Data
public class CommonResponse<T> {
    private int errorCode;
    private String errorMsg;
    @JsonProperty("response")
    private T data;

    /**
     * A failed reply: errorCode -1, the given message and no data.
     */
    public CommonResponse(String errorMsg) {
        this.errorCode = -1;
        this.errorMsg = errorMsg;
        this.data = null;
    }

    /**
     * A successful reply: errorCode 0 and an empty message.
     */
    public CommonResponse(T data) {
        this.errorCode = 0;
        this.errorMsg = "";
        this.data = data;
    }
}
