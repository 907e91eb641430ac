/*
 * Builds and holds the message that opens a root transaction. The static build method fills a
 * header with a fixed service label and a body whose branch identifier is the root identifier
 * itself. It stamps the current local time at build time.
 */
package com.alreren.eventkit.kit.transaction.models;

import java.time.LocalDateTime;

public class RootTxnBeginRequest {
    private TxnEventHeader head;
    private RootTxnBeginRequestBody request;

    /**
     * Takes no separate branch identifier, since the root identifier also serves as the branch
     * identifier.
     */
    public static RootTxnBeginRequest build(
            String participantAddress, String rootXid, String parentXid,
            String serviceName, String headerStr) {
        TxnEventHeader head = new TxnEventHeader();
        // The fixed label in the header is what marks this message as a root transaction begin
        // request.
        head.setService("rootTxnBeginRequest");

        RootTxnBeginRequestBody body = new RootTxnBeginRequestBody();
        body.setParentXid(parentXid);
        body.setRootXid(rootXid);
        // The root acts as its own branch, so with rootXid "r1" both the rootXid and branchXid
        // fields of the body end up as "r1".
        body.setBranchXid(rootXid);
        body.setServiceName(serviceName);
        body.setParticipantAddress(participantAddress);
        body.setHeaders(headerStr);
        // Uses the local clock when build runs, in LocalDateTime's ISO-8601 text form with no zone
        // or offset.
        body.setRequestTime(LocalDateTime.now().toString());

        RootTxnBeginRequest request = new RootTxnBeginRequest();
        request.setHead(head);
        request.setRequest(body);
        return request;
    }

    @Override
    public String toString() {
        return "RootTxnBeginRequest{" +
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

    public RootTxnBeginRequestBody getRequest() {
        return request;
    }

    public void setRequest(RootTxnBeginRequestBody request) {
        this.request = request;
    }
}
