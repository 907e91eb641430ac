/*
 * Holds the fields of a branch join request: the participant address, the request time, the
 * parent, root and branch identifiers, the service name and the headers.
 * BranchTxnJoinRequest.build is the shown code that fills every field. Each field defaults to an
 * empty string and the accessors apply no validation.
 */
package com.alreren.eventkit.kit.transaction.models;

public class BranchTxnJoinRequestBody {
    /**
     * Stored as given; this class does not check that it is a reachable address or parse it into
     * host and port.
     */
    private String participantAddress = "";
    /**
     * When built through BranchTxnJoinRequest.build, this holds the LocalDateTime text from the
     * moment of building.
     */
    private String requestTime = "";
    private String parentXid = "";
    private String rootXid = "";
    /**
     * Unlike the root begin body, build sets this from its own argument, so it can differ from the
     * root identifier.
     */
    private String branchXid = "";
    private String serviceName = "";
    /**
     * All headers are kept as one string, passed through from the builder's headerStr argument
     * without parsing.
     */
    private String headers = "";

    @Override
    public String toString() {
        // Field order in the output follows the declaration order, and string values are
        // single-quoted so that empty values stay visible.
        return "BranchTxnJoinRequestBody{" +
                "participantAddress='" + participantAddress + '\'' +
                ", requestTime='" + requestTime + '\'' +
                ", parentXid='" + parentXid + '\'' +
                ", rootXid='" + rootXid + '\'' +
                ", branchXid='" + branchXid + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", headers='" + headers + '\'' +
                '}';
    }

    public String getParticipantAddress() {
        return participantAddress;
    }

    public void setParticipantAddress(String participantAddress) {
        this.participantAddress = participantAddress;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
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
