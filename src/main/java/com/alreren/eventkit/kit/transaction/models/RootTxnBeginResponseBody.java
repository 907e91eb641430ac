/*
 * Holds the root identifier and response time from a root begin reply, both defaulting to empty
 * strings. With no toString override, printing it shows Object's class-and-hash form.
 */
package com.alreren.eventkit.kit.transaction.models;

public class RootTxnBeginResponseBody {
    private String rootXid = "";
    private String responseTime = "";

    public String getRootXid() {
        return rootXid;
    }

    public void setRootXid(String rootXid) {
        this.rootXid = rootXid;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }
}
