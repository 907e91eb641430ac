/*
 * Carries the transaction identifiers, service name, request time and headers for an atomic
 * callback as plain strings. Every field starts as an empty string, so a freshly constructed body
 * never holds null until a setter is passed null. The accessors are direct field reads and writes
 * with no checks.
 */
package com.alreren.eventkit.kit.transaction.models;

public class AtomicTxnCallbackRequestBody {
    /**
     * The parent, root and branch identifiers are opaque strings here; nothing in this class
     * checks their format or how they relate to each other.
     */
    private String parentXid = "";
    private String rootXid = "";
    private String branchXid = "";
    /**
     * The time is held as text rather than a date type, so any parsing or comparison is left to
     * whoever reads it.
     */
    private String requestTime = "";
    private String serviceName = "";
    /**
     * All headers are packed into one string; this class does not define or parse any structure
     * inside it.
     */
    private String headers = "";

    @Override
    public String toString() {
        // Each string value is wrapped in single quotes, so an empty field shows as '' and can be
        // told apart from a missing one.
        return "AtomicTxnCallbackRequestBody{" +
                "parentXid='" + parentXid + '\'' +
                ", rootXid='" + rootXid + '\'' +
                ", branchXid='" + branchXid + '\'' +
                ", requestTime='" + requestTime + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", headers='" + headers + '\'' +
                '}';
    }

    public String getParentXid() {
        return parentXid;
    }

    public void setParentXid(String parentXid) {
        this.parentXid = parentXid;
    }

    public String getRootXid() {
        return rootXid;
    }

    public void setRootXid(String rootXid) {
        this.rootXid = rootXid;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }
}
