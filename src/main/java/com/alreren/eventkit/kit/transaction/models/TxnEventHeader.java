package com.alreren.eventkit.kit.transaction.models;

import lombok.Data;

/**
 * The "head" of a transaction request. service names the operation, for example
 * rootTxnBeginRequest, branchTxnJoinRequest or txnEndRequest, and defaults to an empty string.
 */
@Data
public class TxnEventHeader {
    private String service = "";
}
