/*
 * Holds the branch identifier and the response time from a branch join reply. Both are strings
 * that start empty, and the accessors only read and write them.
 */
package com.alreren.eventkit.kit.transaction.models;

public class BranchTxnJoinResponseBody {
    /**
     * Stays "" unless a setter is called, so an empty value here means nothing was set.
     */
    private String branchXid = "";
    private String responseTime = "";

    @Override
    public String toString() {
        return "BranchTxnJoinResponseBody{" +
                "branchXid='" + branchXid + '\'' +
                ", responseTime='" + responseTime + '\'' +
                '}';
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
