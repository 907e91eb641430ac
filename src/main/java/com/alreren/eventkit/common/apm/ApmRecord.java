/*
 * Holds one APM span record in mutable fields, filled by chained setters that each return the same
 * instance, usually starting from build(). ApmLogger.doApmLogging reads all nineteen getters and
 * joins their values with "|" into one line of its log file, in the order the fields are declared
 * here. A field that is never set stays null, which String.format prints as "null", or 0 for the
 * two long fields. No setter checks its value.
 */
package com.alreren.eventkit.common.apm;

/**
 * entity for apm server record
 *
 */
public class ApmRecord {
    /**
     * Any string is accepted; the only values defined in this class are LOG_SERVER ("s") and
     * LOG_CLIENT ("c").
     */
    private String logType;
    /**
     * Written with %d as the second column of the log line; 0 when the record never set it.
     */
    private long startTimestamp;
    /**
     * Written with %d as the third column of the log line; 0 when unset.
     */
    private long durationMicroseconds;
    private String traceID;
    private String spanID;
    private String parentSpanID;
    private String org;
    private String az;
    private String su;
    private String wks;
    private String env;
    private String nodeID;
    private String serviceID;
    private String instanceID;
    private String topicID;
    private String srcServiceID;
    /**
     * Written as it stands, with no escaping, so a "|" or a line break in the message adds a
     * column or starts a new line in the "|"-separated log output.
     */
    private String errorCode;
    private String errorMsg;
    /**
     * Last column of the log line, so any extra "|" text placed here lands at the end of the
     * record.
     */
    private String attach;

    /**
     * Single-letter codes keep the first column of each log line short; set them through
     * setLogType.
     */
    public static final String LOG_SERVER="s";
    public static final String LOG_CLIENT="c";

    /**
     * Each call returns a new, empty record with no state shared with other records, so a record
     * can be filled and logged without affecting others.
     */
    public static ApmRecord build(){
        return new ApmRecord();
    }

    public String getLogType() {
        return logType;
    }

    /**
     * Returning this lets calls chain, as in
     * ApmRecord.build().setLogType(ApmRecord.LOG_SERVER).setTraceID(t).setSpanID(s), which ends
     * with the same object that build() returned.
     */
    public ApmRecord setLogType(String logType) {
        this.logType = logType;
        return this;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public ApmRecord setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
        return this;
    }

    public long getDurationMicroseconds() {
        return durationMicroseconds;
    }

    public ApmRecord setDurationMicroseconds(long durationMicroseconds) {
        this.durationMicroseconds = durationMicroseconds;
        return this;
    }

    public String getTraceID() {
        return traceID;
    }

    public ApmRecord setTraceID(String traceID) {
        this.traceID = traceID;
        return this;
    }

    public String getSpanID() {
        return spanID;
    }

    public ApmRecord setSpanID(String spanID) {
        this.spanID = spanID;
        return this;
    }

    public String getParentSpanID() {
        return parentSpanID;
    }

    public ApmRecord setParentSpanID(String parentSpanID) {
        this.parentSpanID = parentSpanID;
        return this;
    }

    public String getOrg() {
        return org;
    }

    public ApmRecord setOrg(String org) {
        this.org = org;
        return this;
    }

    public String getAz() {
        return az;
    }

    public ApmRecord setAz(String az) {
        this.az = az;
        return this;
    }

    public String getSu() {
        return su;
    }

    public ApmRecord setSu(String su) {
        this.su = su;
        return this;
    }

    public String getWks() {
        return wks;
    }

    public ApmRecord setWks(String wks) {
        this.wks = wks;
        return this;
    }

    public String getEnv() {
        return env;
    }

    public ApmRecord setEnv(String env) {
        this.env = env;
        return this;
    }

    public String getNodeID() {
        return nodeID;
    }

    public ApmRecord setNodeID(String nodeID) {
        this.nodeID = nodeID;
        return this;
    }

    public String getServiceID() {
        return serviceID;
    }

    public ApmRecord setServiceID(String serviceID) {
        this.serviceID = serviceID;
        return this;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public ApmRecord setInstanceID(String instanceID) {
        this.instanceID = instanceID;
        return this;
    }

    public String getTopicID() {
        return topicID;
    }

    public ApmRecord setTopicID(String topicID) {
        this.topicID = topicID;
        return this;
    }

    public String getSrcServiceID() {
        return srcServiceID;
    }

    public ApmRecord setSrcServiceID(String srcServiceID) {
        this.srcServiceID = srcServiceID;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ApmRecord setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public ApmRecord setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public String getAttach() {
        return attach;
    }

    public ApmRecord setAttach(String attach) {
        this.attach = attach;
        return this;
    }

    /**
     * Unlike the log line, this output names every field and quotes the string values, so a null
     * shows as 'null' inside quotes.
     */
    @Override
    public String toString() {
        return "ApmRecord{" +
                "logType='" + logType + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", durationMicroseconds=" + durationMicroseconds +
                ", traceID='" + traceID + '\'' +
                ", spanID='" + spanID + '\'' +
                ", parentSpanID='" + parentSpanID + '\'' +
                ", org='" + org + '\'' +
                ", az='" + az + '\'' +
                ", su='" + su + '\'' +
                ", wks='" + wks + '\'' +
                ", env='" + env + '\'' +
                ", nodeID='" + nodeID + '\'' +
                ", serviceID='" + serviceID + '\'' +
                ", instanceID='" + instanceID + '\'' +
                ", topicID='" + topicID + '\'' +
                ", srcServiceID='" + srcServiceID + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                ", attach='" + attach + '\'' +
                '}';
    }
}
