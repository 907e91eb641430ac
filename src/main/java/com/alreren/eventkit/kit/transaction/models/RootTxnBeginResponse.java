package com.alreren.eventkit.kit.transaction.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Response to a root begin; data carries the rootXid the server assigned. A non-zero errorCode
 * means the server refused the request, with the reason in errorMsg.
 */
@Data
public class RootTxnBeginResponse {
    private int errorCode;
    private String errorMsg = "";
    @JsonProperty("response")
    private RootTxnBeginResponseBody data;
}
