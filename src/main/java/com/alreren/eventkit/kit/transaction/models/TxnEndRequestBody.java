/*
 * Holds the fields of a transaction end request: the request time, the parent, root and branch
 * identifiers, and two booleans. TxnEndRequest.build fills every field. The strings default to
 * empty and the booleans to false.
 */
package com.alreren.eventkit.kit.transaction.models;

public class TxnEndRequestBody {
    private String requestTime = "";
    private String parentXid = "";
    private String rootXid = "";
    private String branchXid = "";
    /**
     * Defaults to false, so a body built without calling setOk reports a failed outcome.
     */
    private boolean ok = false;
    /**
     * Also false by default; only an explicit setter call or the builder argument turns it on.
     */
    private boolean tryFailedIgnoreCallbackCancel = false;

    @Override
    public String toString() {
        // Boolean fields print unquoted as true or false, while string fields are single-quoted.
        return "TxnEndRequestBody{" +
                "requestTime='" + requestTime + '\'' +
                ", parentXid='" + parentXid + '\'' +
                ", rootXid='" + rootXid + '\'' +
                ", branchXid='" + branchXid + '\'' +
                ", ok=" + ok +
                ", tryFailedIgnoreCallbackCancel=" + tryFailedIgnoreCallbackCancel +
                '}';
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

    /**
     * Boolean getters use the is prefix, so a bean-style reader sees these properties as ok and
     * tryFailedIgnoreCallbackCancel.
     */
    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public boolean isTryFailedIgnoreCallbackCancel() {
        return tryFailedIgnoreCallbackCancel;
    }

    public void setTryFailedIgnoreCallbackCancel(boolean tryFailedIgnoreCallbackCancel) {
        this.tryFailedIgnoreCallbackCancel = tryFailedIgnoreCallbackCancel;
    }
}
