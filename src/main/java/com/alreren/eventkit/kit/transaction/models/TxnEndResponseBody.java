/*
 * Holds only the response time from a transaction end reply, as a string that defaults to empty.
 */
package com.alreren.eventkit.kit.transaction.models;

public class TxnEndResponseBody {
    private String responseTime = "";

    @Override
    public String toString() {
        return "TxnEndResponseBody{" +
                "responseTime='" + responseTime + '\'' +
                '}';
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }

}
