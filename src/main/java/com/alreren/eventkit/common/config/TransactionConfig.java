/*
 * Describes how a service takes part in distributed transactions: communication type, propagator
 * and macro-service flags, timeout, retry and consumption limits, the set of propagator services,
 * and nested server and client sub-configs. It is a mutable bean whose nested configs are compared
 * by value in equals. PropagatorServicesMap is stored beside propagatorServices but is left out of
 * equals, hashCode and toString.
 */
package com.alreren.eventkit.common.config;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

public class TransactionConfig {

    private String  commType;                       /*通讯事务类型*/
    /**
     * With the getter isPropagator and the setter setPropagator, JavaBeans naming gives the
     * property the name propagator, not isPropagator; isMacroService becomes macroService the same
     * way.
     */
    private boolean isPropagator;                   /*是否是传播者*/
    private boolean tryFailedIgnoreCallbackCancel;  /*try抛错是否忽略回调取消*/
    private boolean saveHeaders;                    /*是否保存请求头*/
    /**
     * These limits are plain ints with no range check, each 0 until set, so callers decide what 0
     * or a negative value means.
     */
    private int timeoutMilliseconds;                /*请求超时毫秒数*/
    private int maxRetryTimes;                      /*最大重试次数*/
    private int maxServiceConsumeMilliseconds;      /*服务程最大耗时毫秒数*/
    private boolean isMacroService;                 /*是否是宏服务*/
    /**
     * Declared as the concrete HashSet, so the setter accepts only that type; equality compares
     * contents regardless of order.
     */
    private HashSet<String> propagatorServices;     /*传播服务列表*/
    /**
     * Nothing in this class derives it from propagatorServices, so the two can hold different
     * names unless the code that fills them keeps them aligned.
     */
    private Map<String, Boolean> PropagatorServicesMap; /* 是否传播服务哈希表 */
    private TransactionServerConfig transactionServer;  /*事务服务端配置*/
    private TransactionClientConfig transactionClient;  /*事务客户端配置*/

    @Override
    public String toString() {
        // transactionServer and transactionClient are printed through their own toString, and a
        // null one prints as null.
        return "TransactionConfig{" +
                "commType='" + commType + '\'' +
                ", isPropagator=" + isPropagator +
                ", tryFailedIgnoreCallbackCancel=" + tryFailedIgnoreCallbackCancel +
                ", saveHeaders=" + saveHeaders +
                ", timeoutMilliseconds=" + timeoutMilliseconds +
                ", maxRetryTimes=" + maxRetryTimes +
                ", maxServiceConsumeMilliseconds=" + maxServiceConsumeMilliseconds +
                ", isMacroService=" + isMacroService +
                ", propagatorServices=" + propagatorServices +
                ", transactionServer=" + transactionServer +
                ", transactionClient=" + transactionClient +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransactionConfig that = (TransactionConfig) o;
        // Primitives are compared with ==, objects with Objects.equals; transactionClient equality
        // checks all five TransactionClientConfig fields, so changing any one of its ids or URLs
        // makes two TransactionConfig objects unequal.
        return isPropagator == that.isPropagator && tryFailedIgnoreCallbackCancel == that.tryFailedIgnoreCallbackCancel && saveHeaders == that.saveHeaders && timeoutMilliseconds == that.timeoutMilliseconds && maxRetryTimes == that.maxRetryTimes && maxServiceConsumeMilliseconds == that.maxServiceConsumeMilliseconds && isMacroService == that.isMacroService && Objects.equals(commType, that.commType) && Objects.equals(propagatorServices, that.propagatorServices) && Objects.equals(transactionServer, that.transactionServer) && Objects.equals(transactionClient, that.transactionClient);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven values as equals; the booleans and ints are boxed by
        // Objects.hash, and a null object field contributes 0.
        return Objects.hash(commType, isPropagator, tryFailedIgnoreCallbackCancel, saveHeaders, timeoutMilliseconds, maxRetryTimes, maxServiceConsumeMilliseconds, isMacroService, propagatorServices, transactionServer, transactionClient);
    }

    public String getCommType() {
        return commType;
    }

    public void setCommType(String commType) {
        this.commType = commType;
    }

    public boolean isPropagator() {
        return isPropagator;
    }

    public void setPropagator(boolean propagator) {
        isPropagator = propagator;
    }

    public boolean isTryFailedIgnoreCallbackCancel() {
        return tryFailedIgnoreCallbackCancel;
    }

    public void setTryFailedIgnoreCallbackCancel(boolean tryFailedIgnoreCallbackCancel) {
        this.tryFailedIgnoreCallbackCancel = tryFailedIgnoreCallbackCancel;
    }

    public boolean isSaveHeaders() {
        return saveHeaders;
    }

    public void setSaveHeaders(boolean saveHeaders) {
        this.saveHeaders = saveHeaders;
    }

    public int getTimeoutMilliseconds() {
        return timeoutMilliseconds;
    }

    public void setTimeoutMilliseconds(int timeoutMilliseconds) {
        this.timeoutMilliseconds = timeoutMilliseconds;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public int getMaxServiceConsumeMilliseconds() {
        return maxServiceConsumeMilliseconds;
    }

    public void setMaxServiceConsumeMilliseconds(int maxServiceConsumeMilliseconds) {
        this.maxServiceConsumeMilliseconds = maxServiceConsumeMilliseconds;
    }

    public TransactionServerConfig getTransactionServer() {
        return transactionServer;
    }

    public void setTransactionServer(TransactionServerConfig transactionServer) {
        this.transactionServer = transactionServer;
    }

    public TransactionClientConfig getTransactionClient() {
        return transactionClient;
    }

    public void setTransactionClient(TransactionClientConfig transactionClient) {
        this.transactionClient = transactionClient;
    }

    public HashSet<String> getPropagatorServices() {
        return propagatorServices;
    }

    /**
     * Keeps the caller's set by reference, so later edits to that set change this config's
     * equality and hash code, which matters if it is held in a hashed collection.
     */
    public void setPropagatorServices(HashSet<String> propagatorServices) {
        this.propagatorServices = propagatorServices;
    }

    public boolean isMacroService() {
        return isMacroService;
    }

    public void setMacroService(boolean macroService) {
        isMacroService = macroService;
    }

    public Map<String, Boolean> getPropagatorServicesMap() {
        return PropagatorServicesMap;
    }

    /**
     * Assigns the field directly; nothing here fills it from propagatorServices or checks that the
     * two agree.
     */
    public void setPropagatorServicesMap(Map<String, Boolean> propagatorServicesMap) {
        PropagatorServicesMap = propagatorServicesMap;
    }
}
