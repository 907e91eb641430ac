package com.alreren.eventkit.kit.transaction.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Response to a transaction end; data carries only the response time. A non-zero errorCode
 * means the server refused the request, with the reason in errorMsg.
 */
@Data
public class TxnEndResponse {
    private int errorCode;
    private String errorMsg = "";
    @JsonProperty("response")
    private TxnEndResponseBody data;
}
