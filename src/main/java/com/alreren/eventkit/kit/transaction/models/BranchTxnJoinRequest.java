/*
 * Builds and holds the message a participant sends to join a branch of a transaction. The static
 * build method fills a header with a fixed service label and a body with the given identifiers,
 * then stamps the current local time.
 */
package com.alreren.eventkit.kit.transaction.models;

import java.time.LocalDateTime;

public class BranchTxnJoinRequest {

    /**
     * These two fields are package-private rather than private, so other classes in this package
     * can read or write them directly.
     */
    TxnEventHeader head;
    BranchTxnJoinRequestBody request;

    /**
     * Arguments are copied into the body as given, with no null or format checks, so a null
     * argument replaces that field's empty-string default.
     */
    public static BranchTxnJoinRequest build(
            String participantAddress, String rootXid, String parentXid,
            String branchXid, String serviceName, String headerStr) {
        TxnEventHeader head = new TxnEventHeader();
        // The fixed label in the header is what marks this message as a branch join request.
        head.setService("branchTxnJoinRequest");

        BranchTxnJoinRequestBody body = new BranchTxnJoinRequestBody();
        body.setParentXid(parentXid);
        body.setRootXid(rootXid);
        body.setBranchXid(branchXid);
        body.setServiceName(serviceName);
        body.setHeaders(headerStr);
        // The timestamp comes from the local clock when build runs, in LocalDateTime's ISO-8601
        // text form with no time zone.
        body.setRequestTime(LocalDateTime.now().toString());
        body.setParticipantAddress(participantAddress);

        BranchTxnJoinRequest request = new BranchTxnJoinRequest();
        request.setHead(head);
        request.setRequest(body);
        return request;
    }

    @Override
    public String toString() {
        return "BranchTxnJoinRequest{" +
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

    public BranchTxnJoinRequestBody getRequest() {
        return request;
    }

    public void setRequest(BranchTxnJoinRequestBody request) {
        this.request = request;
    }
}
