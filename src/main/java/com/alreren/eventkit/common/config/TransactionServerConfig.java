/*
 * Holds the settings for a transaction server as a mutable bean of fourteen String fields, each
 * with a getter and a setter. The fields group into org, wks, env and su, the node and instance
 * IDs, and three begin/join/end triples: event IDs, URL paths and, alongside addressURL, a
 * separate macroServiceAddressURL. No constructor is declared, so the implicit one leaves every
 * field null until its setter runs. equals, hashCode and toString each cover all fourteen fields,
 * so a new field must be added to all three to keep them consistent.
 */
package com.alreren.eventkit.common.config;

import java.util.Objects;

public class TransactionServerConfig {

    /**
     * Each field defaults to null; nothing here checks for blank or missing values.
     */
    private String org;
    private String wks;
    private String env;
    private String su;

    private String nodeId;

    private String instanceId;

    /**
     * The begin, join and end event IDs and the URL paths below come in matching triples, one per
     * transaction phase.
     */
    private String txnBeginEventId;

    private String txnJoinEventId;

    private String txnEndEventId;

    private String addressURL;

    private String txnBeginURLPath;

    private String txnJoinURLPath;

    private String txnEndURLPath;

    private String macroServiceAddressURL;

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null, so a fresh instance with only
        // org set to "a" yields TransactionServerConfig{org='a', wks='null', ...}.
        return "TransactionServerConfig{" +
                "org='" + org + '\'' +
                ", wks='" + wks + '\'' +
                ", env='" + env + '\'' +
                ", su='" + su + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", txnBeginEventId='" + txnBeginEventId + '\'' +
                ", txnJoinEventId='" + txnJoinEventId + '\'' +
                ", txnEndEventId='" + txnEndEventId + '\'' +
                ", addressURL='" + addressURL + '\'' +
                ", txnBeginURLPath='" + txnBeginURLPath + '\'' +
                ", txnJoinURLPath='" + txnJoinURLPath + '\'' +
                ", txnEndURLPath='" + txnEndURLPath + '\'' +
                ", macroServiceAddressURL='" + macroServiceAddressURL + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // A reference match short-circuits before any field is compared.
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        TransactionServerConfig that = (TransactionServerConfig) o;
        // Objects.equals treats two nulls as equal, so two fresh instances with all fields null
        // are equal.
        return Objects.equals(org, that.org) && Objects.equals(wks, that.wks) && Objects.equals(env, that.env) && Objects.equals(su, that.su) && Objects.equals(nodeId, that.nodeId) && Objects.equals(instanceId, that.instanceId) && Objects.equals(txnBeginEventId, that.txnBeginEventId) && Objects.equals(txnJoinEventId, that.txnJoinEventId) && Objects.equals(txnEndEventId, that.txnEndEventId) && Objects.equals(addressURL, that.addressURL) && Objects.equals(txnBeginURLPath, that.txnBeginURLPath) && Objects.equals(txnJoinURLPath, that.txnJoinURLPath) && Objects.equals(txnEndURLPath, that.txnEndURLPath) && Objects.equals(macroServiceAddressURL, that.macroServiceAddressURL);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances give equal hashes;
        // because setters change those fields, changing one after the object is used as a HashMap
        // key or HashSet entry leaves it under a stale hash.
        return Objects.hash(org, wks, env, su, nodeId, instanceId, txnBeginEventId, txnJoinEventId, txnEndEventId, addressURL, txnBeginURLPath, txnJoinURLPath, txnEndURLPath, macroServiceAddressURL);
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getWks() {
        return wks;
    }

    public void setWks(String wks) {
        this.wks = wks;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getSu() {
        return su;
    }

    public void setSu(String su) {
        this.su = su;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getTxnBeginEventId() {
        return txnBeginEventId;
    }

    public void setTxnBeginEventId(String txnBeginEventId) {
        this.txnBeginEventId = txnBeginEventId;
    }

    public String getTxnJoinEventId() {
        return txnJoinEventId;
    }

    public void setTxnJoinEventId(String txnJoinEventId) {
        this.txnJoinEventId = txnJoinEventId;
    }

    public String getTxnEndEventId() {
        return txnEndEventId;
    }

    public void setTxnEndEventId(String txnEndEventId) {
        this.txnEndEventId = txnEndEventId;
    }

    public String getAddressURL() {
        return addressURL;
    }

    public void setAddressURL(String addressURL) {
        this.addressURL = addressURL;
    }

    public String getTxnBeginURLPath() {
        return txnBeginURLPath;
    }

    public void setTxnBeginURLPath(String txnBeginURLPath) {
        this.txnBeginURLPath = txnBeginURLPath;
    }

    public String getTxnJoinURLPath() {
        return txnJoinURLPath;
    }

    public void setTxnJoinURLPath(String txnJoinURLPath) {
        this.txnJoinURLPath = txnJoinURLPath;
    }

    public String getTxnEndURLPath() {
        return txnEndURLPath;
    }

    public void setTxnEndURLPath(String txnEndURLPath) {
        this.txnEndURLPath = txnEndURLPath;
    }

    public String getMacroServiceAddressURL() {
        return macroServiceAddressURL;
    }

    public void setMacroServiceAddressURL(String macroServiceAddressURL) {
        this.macroServiceAddressURL = macroServiceAddressURL;
    }
}
