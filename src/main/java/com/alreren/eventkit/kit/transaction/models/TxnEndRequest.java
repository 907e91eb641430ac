/*
 * Builds and holds the message that ends a transaction branch, reporting whether it succeeded. The
 * static build method sets a fixed service label in the header, then fills the body with the
 * identifiers, the outcome flag and a cancel-related flag. It stamps the current local time at
 * build time.
 */
package com.alreren.eventkit.kit.transaction.models;

import java.time.LocalDateTime;

public class TxnEndRequest {
    TxnEventHeader head;
    TxnEndRequestBody request;

    /**
     * Unlike the begin and join builders, this one takes no participant address, service name or
     * headers, because the end body has no fields for them.
     */
    public static TxnEndRequest build(String rootXid, String parentXid,
                                      String branchXid, boolean isOK,
                                      boolean tryFailedIgnoreCallbackCancel) {
        TxnEventHeader head = new TxnEventHeader();
        // The fixed label in the header is what marks this message as a transaction end request.
        head.setService("txnEndRequest");

        TxnEndRequestBody body = new TxnEndRequestBody();
        body.setParentXid(parentXid);
        body.setRootXid(rootXid);
        body.setRequestTime(LocalDateTime.now().toString());
        body.setBranchXid(branchXid);
        // The isOK argument becomes the body's ok field, read back through isOk.
        body.setOk(isOK);
        // Copied straight into the body; this class attaches no behaviour to the flag.
        body.setTryFailedIgnoreCallbackCancel(tryFailedIgnoreCallbackCancel);

        TxnEndRequest request = new TxnEndRequest();
        request.setHead(head);
        request.setRequest(body);
        return request;
    }

    @Override
    public String toString() {
        return "TxnEndRequest{" +
                "head=" + head +
                ", request=" + request +
                '}';
    }

    public TxnEventHeader getHead() {
        return head;
    }

    public void setHead(TxnEventHeader head) {
        this.head = head;
    }

    public TxnEndRequestBody getRequest() {
        return request;
    }

    public void setRequest(TxnEndRequestBody request) {
        this.request = request;
    }
}
