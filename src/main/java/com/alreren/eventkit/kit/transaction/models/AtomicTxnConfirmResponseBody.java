/*
 * Holds the root and branch identifiers and the response time returned for an atomic transaction
 * confirm. All three are strings that default to empty, and the class only stores and prints them.
 */
package com.alreren.eventkit.kit.transaction.models;

public class AtomicTxnConfirmResponseBody {
    /**
     * Defaults of "" mean an unset field prints as '' in toString instead of null.
     */
    private String rootXid = "";
    private String branchXid = "";
    private String responseTime = "";

    @Override
    public String toString() {
        return "AtomicTxnConfirmResponseBody{" +
                "rootXid='" + rootXid + '\'' +
                ", branchXid='" + branchXid + '\'' +
                ", responseTime='" + responseTime + '\'' +
                '}';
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

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }
}
