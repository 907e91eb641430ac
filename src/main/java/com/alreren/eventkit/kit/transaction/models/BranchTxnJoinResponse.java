package com.alreren.eventkit.kit.transaction.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Response to a branch join; data carries the branchXid the server assigned. A non-zero
 * errorCode means the server refused the request, with the reason in errorMsg.
 */
@Data
public class BranchTxnJoinResponse {
    private int errorCode;
    private String errorMsg = "";
    @JsonProperty("response")
    private BranchTxnJoinResponseBody data;
}
