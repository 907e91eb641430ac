/*
 * Pairs a transaction event header with an atomic callback request body so the two travel as one
 * message object.
 */
package com.alreren.eventkit.kit.transaction.models;

public class AtomicTxnCallbackRequest {
    private TxnEventHeader head;
    private AtomicTxnCallbackRequestBody request;

    /**
     * Nests the header's and body's own toString output, so a null part prints as the word null
     * rather than throwing.
     */
    @Override
    public String toString() {
        return "AtomicTxnCallbackRequest{" +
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

    public AtomicTxnCallbackRequestBody getRequest() {
        return request;
    }

    public void setRequest(AtomicTxnCallbackRequestBody request) {
        this.request = request;
    }
}
