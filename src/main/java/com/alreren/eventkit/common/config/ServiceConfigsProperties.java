/*
 * Holds the whole configuration tree for one client: connection settings, the service's
 * ServiceConfig, per-topic sub-configs for log, apm, addressing, db, cache, transaction,
 * heartbeat, alert, deployment and downStream, and a version number. The bean fields are filled
 * through setters, while configInc is kept out of JSON by @JsonIgnore and has to be attached
 * separately with setConfigInc. The keyed lookups such as getString and getLong never read the
 * bean fields; each forwards straight to configInc, so they work only once it is set.
 */
package com.alreren.eventkit.common.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.Objects;

public class ServiceConfigsProperties {

    private boolean originConfig;                  /*是否应用方自己指定的配置*/
    private String  serverAddress;                 /*服务器地址*/
    private int port;                              /*服务器端口号*/
    private int callbackPort;                      /*回调端口号*/
    private String commType;                       /*通信类型*/
    private ServiceConfig service;                 /*服务配置*/
    private boolean clientSideStatusFSM;           /*客户端状态有限状态机写入状态*/
    private LogConfig log;
    private ApmConfig apm;
    private AddressingConfig addressing;
    /**
     * The only primitive that equals compares; two trees with identical nested configs but
     * different version values are unequal.
     */
    private long version;
    /**
     * These maps are keyed by names taken from configuration; under equals a null map and an empty
     * map are not equal, since Objects.equals(null, emptyMap) is false.
     */
    private Map<String, DBConfig> db;
    private Map<String, CacheConfig> cache;
    private TransactionConfig transaction;
    private HeartbeatConfig heartbeat;
    private AlertConfig alert;
    private DeploymentConfig deployment;
    private Map<String, DownStreamConfig> downStream;
    private Map<String, String> eventKey;
    /**
     * Jackson neither writes nor reads this property, so after deserialization it stays null until
     * setConfigInc is called.
     */
    @JsonIgnore
    private GetConfigInc configInc;  /* 配置对象方法调用逻辑接口 */

    /**
     * Compares only version, service, log, apm, db, transaction, heartbeat, alert, downStream and
     * cache. originConfig, serverAddress, the ports, commType, clientSideStatusFSM, addressing,
     * deployment, eventKey and configInc do not affect equality. hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceConfigsProperties that = (ServiceConfigsProperties) o;
        // Nested configs are compared through their own equals, so a change inside service counts
        // only if ServiceConfig.equals looks at that field; a new duplicateErrorCodeTo, for
        // example, leaves two trees equal.
        return version == that.version && Objects.equals(service, that.service) && Objects.equals(log, that.log) && Objects.equals(apm, that.apm) && Objects.equals(db, that.db) && Objects.equals(transaction, that.transaction) && Objects.equals(heartbeat, that.heartbeat) && Objects.equals(alert, that.alert) && Objects.equals(downStream, that.downStream) && Objects.equals(cache, that.cache);
    }

    @Override
    public int hashCode() {
        // Uses the same ten values as equals, in the same order, so equal objects hash alike;
        // version is boxed to Long by Objects.hash.
        return Objects.hash(version, service, log, apm, db, transaction, heartbeat, alert, downStream, cache);
    }

    public boolean isOriginConfig() {
        return originConfig;
    }

    public void setOriginConfig(boolean originConfig) {
        this.originConfig = originConfig;
    }

    public Map<String, CacheConfig> getCache() {
        return cache;
    }

    public void setCache(Map<String, CacheConfig> cache) {
        this.cache = cache;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * A primitive that reads 0 when never set; no range check is made here or in the setter.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getCallbackPort() {
        return callbackPort;
    }

    public void setCallbackPort(int callbackPort) {
        this.callbackPort = callbackPort;
    }

    public String getCommType() {
        return commType;
    }

    public void setCommType(String commType) {
        this.commType = commType;
    }

    public ServiceConfig getService() {
        return service;
    }

    public void setService(ServiceConfig service) {
        this.service = service;
    }

    public boolean isClientSideStatusFSM() {
        return clientSideStatusFSM;
    }

    public void setClientSideStatusFSM(boolean clientSideStatusFSM) {
        this.clientSideStatusFSM = clientSideStatusFSM;
    }

    public LogConfig getLog() {
        return log;
    }

    public void setLog(LogConfig log) {
        this.log = log;
    }

    public Map<String, DBConfig> getDb() {
        return db;
    }

    public void setDb(Map<String, DBConfig> db) {
        this.db = db;
    }

    public TransactionConfig getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionConfig transaction) {
        this.transaction = transaction;
    }

    public HeartbeatConfig getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(HeartbeatConfig heartbeat) {
        this.heartbeat = heartbeat;
    }

    public AlertConfig getAlert() {
        return alert;
    }

    public void setAlert(AlertConfig alert) {
        this.alert = alert;
    }

    public DeploymentConfig getDeployment() {
        return deployment;
    }

    public void setDeployment(DeploymentConfig deployment) {
        this.deployment = deployment;
    }

    public Map<String, DownStreamConfig> getDownStream() {
        return downStream;
    }

    public void setDownStream(Map<String, DownStreamConfig> downStream) {
        this.downStream = downStream;
    }

    public Map<String, String> getEventKey() {
        return eventKey;
    }

    public void setEventKey(Map<String, String> eventKey) {
        this.eventKey = eventKey;
    }

    public GetConfigInc getConfigInc() {
        return configInc;
    }

    /**
     * Must run before any of the delegating lookups below; until then each of them throws
     * NullPointerException, because configInc is dereferenced without a null check.
     */
    public void setConfigInc(GetConfigInc configInc) {
        this.configInc = configInc;
    }

    /**
     * Answers from configInc rather than from the bean fields, so the result reflects whatever
     * source configInc reads.
     */
    public boolean contains(String key) {
        return configInc.contains(key);
    }

    public boolean getBoolean(String key) {
        return configInc.getBoolean(key);
    }

    /**
     * Default handling is left entirely to configInc; this class adds no fallback of its own when
     * a key is missing.
     */
    public boolean getBoolean(String key, boolean defaultVal) {
        return configInc.getBoolean(key, defaultVal);
    }

    public String getString(String key) {
        return configInc.getString(key);
    }

    public String getString(String key, String defaultVal) {
        return configInc.getString(key, defaultVal);
    }

    public long getLong(String key) {
        return configInc.getLong(key);
    }

    /**
     * Like every other getter in this group, a pure pass-through to configInc, so its parsing and
     * missing-key behaviour are configInc's.
     */
    public long getLong(String key, long defaultLong) {
        return configInc.getLong(key, defaultLong);
    }

    public double getDouble(String key) {
        return configInc.getDouble(key);
    }

    public double getDouble(String key, double defaultVal) {
        return configInc.getDouble(key, defaultVal);
    }

    public ApmConfig getApm() {
        return apm;
    }

    public void setApm(ApmConfig apm) {
        this.apm = apm;
    }

    public AddressingConfig getAddressing() {
        return addressing;
    }

    public void setAddressing(AddressingConfig addressing) {
        this.addressing = addressing;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // The db map is printed under the label dbs and cache is not printed; configInc appears
        // through its own toString.
        return "ServiceConfigsProperties{" + "originConfig=" + originConfig + ", serverAddress='" + serverAddress + '\'' + ", port=" + port + ", callbackPort=" + callbackPort + ", commType='" + commType + '\'' + ", service=" + service + ", clientSideStatusFSM=" + clientSideStatusFSM + ", log=" + log + ", apm=" + apm + ", addressing=" + addressing + ", version=" + version + ", dbs=" + db + ", transaction=" + transaction + ", heartbeat=" + heartbeat + ", alert=" + alert + ", deployment=" + deployment + ", downStream=" + downStream + ", eventKey=" + eventKey + ", configInc=" + configInc + '}';
    }
}
