/*
 * Carries one service's identity labels (serviceID through commonSu) and its response and
 * interception settings as a mutable bean filled through setters and read through getters. Three
 * isMarkedAsSkipped checks decide whether a named interceptor or wrapper is excluded by
 * lower-casing the name and looking it up in the matching Set. Each of those Sets has a companion
 * Map field that is only stored and returned here, and the checks never read the Maps. equals and
 * hashCode cover only part of the state, while toString prints every field.
 */
package com.alreren.eventkit.common.config;

import io.jsonwebtoken.lang.Strings;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ServiceConfig {

    /**
     * The identity strings from serviceID to commonSu are stored without any format check; null is
     * allowed and is matched null-safely by equals.
     */
    private String  serviceID;                     /*服务标识*/
    private String  org;                           /*策略组标识*/
    private String  az;                            /*机房标识*/
    private String  wks;                           /*工作区标识*/
    private String  env;                           /*环境标识*/
    private String  nodeID;                        /*节点标识*/
    private String  instanceID;                    /*服务实例客观标识*/
    private String  su;                            /*部署单元标识*/
    private String  groupSu;                       /*组部署单元标识*/
    private String  commonSu;                      /*公共部署单元标识*/
    private String  responseTemplate;              /*接口API返回码格式模板*/
    private Map<String, String>  responseAutoParseKeyMapping;  /* response 自动登记码规则映射， key: sourceKey, value: targetKey */
    /**
     * Entries must be lower case to ever match, because isMarkedAsSkippedHandleInterceptor
     * lower-cases the queried name before calling contains; an entry written as AuthFilter is
     * never found.
     */
    private Set<String>  skipHandleInterceptors;   /* 忽略拦截执行的处理器名称列表*/
    /**
     * Not read by isMarkedAsSkippedHandleInterceptor and not derived from skipHandleInterceptors
     * by this class, so it has to be filled separately through its own setter.
     */
    private Map<String, Boolean> skipHandleInterceptorsMap; /*忽略拦截执行处理器名称列表-哈希表，用于快速搜索*/
    private Set<String>  skipRemoteCallWrappers;   /* 忽略远程调用包装器工厂名称列表*/
    private Map<String, Boolean> skipRemoteCallWrappersMap; /* 忽略远程调用包装器工厂名称列表-哈希表，用于快速搜索*/
    private Set<String>  skipRemoteCallInterceptors;  /* 忽略远程调用拦截器列表*/
    private Map<String, Boolean> skipRemoteCallInterceptorsMap; /* 忽略远程调用拦截器 - 哈希表，用于快速搜索*/
    private ResponseCodeMapping responseCodeMapping;    /* 返回码映射 */
    private String duplicateErrorCodeTo;           /*重复错误码的转换目标*/
    private CustomResponseTemplate customResponseTemplate;  /* 自定义响应模板 */

    /**
     * Compares fifteen fields: the ten from serviceID to commonSu, responseTemplate, the three
     * skip Sets and responseAutoParseKeyMapping. The three lookup Maps, responseCodeMapping,
     * duplicateErrorCodeTo and customResponseTemplate are ignored, so two configs that differ only
     * in those are equal. Set and Map equality ignore order, so {a, b} equals {b, a}.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceConfig that = (ServiceConfig) o;
        return Objects.equals(serviceID, that.serviceID) && Objects.equals(org, that.org) && Objects.equals(az, that.az) && Objects.equals(wks, that.wks) && Objects.equals(env, that.env) && Objects.equals(nodeID, that.nodeID) && Objects.equals(instanceID, that.instanceID) && Objects.equals(su, that.su) && Objects.equals(groupSu, that.groupSu) && Objects.equals(commonSu, that.commonSu) && Objects.equals(responseTemplate, that.responseTemplate) && Objects.equals(skipHandleInterceptors, that.skipHandleInterceptors) && Objects.equals(skipRemoteCallWrappers, that.skipRemoteCallWrappers) && Objects.equals(skipRemoteCallInterceptors, that.skipRemoteCallInterceptors) && Objects.equals(responseAutoParseKeyMapping, that.responseAutoParseKeyMapping);
    }

    /**
     * Hashes exactly the fifteen fields that equals compares, which keeps equal objects hashing
     * alike; Objects.hash treats a null field as 0, so a config with every field unset still
     * hashes without error.
     */
    @Override
    public int hashCode() {
        return Objects.hash(serviceID, org, az, wks, env, nodeID, instanceID, su, groupSu, commonSu, responseTemplate, skipHandleInterceptors, skipRemoteCallWrappers, skipRemoteCallInterceptors, responseAutoParseKeyMapping);
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getAz() {
        return az;
    }

    public void setAz(String az) {
        this.az = az;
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

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public String getSu() {
        return su;
    }

    public void setSu(String su) {
        this.su = su;
    }

    public String getGroupSu() {
        return groupSu;
    }

    public void setGroupSu(String groupSu) {
        this.groupSu = groupSu;
    }

    public String getCommonSu() {
        return commonSu;
    }

    public void setCommonSu(String commonSu) {
        this.commonSu = commonSu;
    }

    public String getResponseTemplate() {
        return responseTemplate;
    }

    public void setResponseTemplate(String responseTemplate) {
        this.responseTemplate = responseTemplate;
    }

    public Map<String, String> getResponseAutoParseKeyMapping() {
        return responseAutoParseKeyMapping;
    }

    /**
     * Stores the caller's map reference as is, so later changes the caller makes to that map show
     * through this config and change its hash code.
     */
    public void setResponseAutoParseKeyMapping(Map<String, String> responseAutoParseKeyMapping) {
        this.responseAutoParseKeyMapping = responseAutoParseKeyMapping;
    }

    public Set<String> getSkipHandleInterceptors() {
        return skipHandleInterceptors;
    }

    /**
     * Kept by reference and read directly by isMarkedAsSkippedHandleInterceptor; this setter does
     * no lower-casing, so the set must already hold lower-case names.
     */
    public void setSkipHandleInterceptors(Set<String> skipHandleInterceptors) {
        this.skipHandleInterceptors = skipHandleInterceptors;
    }

    public Set<String> getSkipRemoteCallWrappers() {
        return skipRemoteCallWrappers;
    }

    public void setSkipRemoteCallWrappers(Set<String> skipRemoteCallWrappers) {
        this.skipRemoteCallWrappers = skipRemoteCallWrappers;
    }

    public Set<String> getSkipRemoteCallInterceptors() {
        return skipRemoteCallInterceptors;
    }

    public void setSkipRemoteCallInterceptors(Set<String> skipRemoteCallInterceptors) {
        this.skipRemoteCallInterceptors = skipRemoteCallInterceptors;
    }

    /**
     * Returns false for a null, empty or whitespace-only name (Strings.hasText) and when no set
     * was assigned. Otherwise it lower-cases with Locale.ROOT, so the result does not depend on
     * the default locale, and tests membership. Example: with the set {tracefilter}, TraceFilter
     * and TRACEFILTER both give true, while trace gives false.
     */
    public boolean isMarkedAsSkippedHandleInterceptor(String interceptorName) {
        return Strings.hasText(interceptorName) && null != skipHandleInterceptors && skipHandleInterceptors.contains(interceptorName.toLowerCase(Locale.ROOT));
    }

    /**
     * Same steps as the handle-interceptor check, run against skipRemoteCallWrappers;
     * skipRemoteCallWrappersMap is not consulted.
     */
    public boolean isMarkedAsSkippedRemoteCallWrapper(String wrapperName) {
        return Strings.hasText(wrapperName) && null != skipRemoteCallWrappers && skipRemoteCallWrappers.contains(wrapperName.toLowerCase(Locale.ROOT));
    }

    /**
     * Same steps against skipRemoteCallInterceptors; a null set means no remote-call interceptor
     * counts as skipped.
     */
    public boolean isMarkedAsSkippedRemoteCallInterceptor(String interceptorName) {
        return Strings.hasText(interceptorName) && null != skipRemoteCallInterceptors && skipRemoteCallInterceptors.contains(interceptorName.toLowerCase(Locale.ROOT));
    }

    public Map<String, Boolean> getSkipRemoteCallWrappersMap() {
        return skipRemoteCallWrappersMap;
    }

    public void setSkipRemoteCallWrappersMap(Map<String, Boolean> skipRemoteCallWrappersMap) {
        this.skipRemoteCallWrappersMap = skipRemoteCallWrappersMap;
    }

    public Map<String, Boolean> getSkipHandleInterceptorsMap() {
        return skipHandleInterceptorsMap;
    }

    public void setSkipHandleInterceptorsMap(Map<String, Boolean> skipHandleInterceptorsMap) {
        this.skipHandleInterceptorsMap = skipHandleInterceptorsMap;
    }

    public Map<String, Boolean> getSkipRemoteCallInterceptorsMap() {
        return skipRemoteCallInterceptorsMap;
    }

    public void setSkipRemoteCallInterceptorsMap(Map<String, Boolean> skipRemoteCallInterceptorsMap) {
        this.skipRemoteCallInterceptorsMap = skipRemoteCallInterceptorsMap;
    }

    public ResponseCodeMapping getResponseCodeMapping() {
        return responseCodeMapping;
    }

    public void setResponseCodeMapping(ResponseCodeMapping responseCodeMapping) {
        this.responseCodeMapping = responseCodeMapping;
    }

    public String getDuplicateErrorCodeTo() {
        return duplicateErrorCodeTo;
    }

    public void setDuplicateErrorCodeTo(String duplicateErrorCodeTo) {
        this.duplicateErrorCodeTo = duplicateErrorCodeTo;
    }

    public CustomResponseTemplate getCustomResponseTemplate() {
        return customResponseTemplate;
    }

    public void setCustomResponseTemplate(CustomResponseTemplate customResponseTemplate) {
        this.customResponseTemplate = customResponseTemplate;
    }

    /**
     * Prints every field, including the Maps and the three fields equals ignores, so two configs
     * that are equal can still print differently.
     */
    @Override
    public String toString() {
        return "ServiceConfig{" + "serviceID='" + serviceID + '\'' + ", org='" + org + '\'' + ", az='" + az + '\'' + ", wks='" + wks + '\'' + ", env='" + env + '\'' + ", nodeID='" + nodeID + '\'' + ", instanceID='" + instanceID + '\'' + ", su='" + su + '\'' + ", groupSu='" + groupSu + '\'' + ", commonSu='" + commonSu + '\'' + ", responseTemplate='" + responseTemplate + '\'' + ", responseAutoParseKeyMapping=" + responseAutoParseKeyMapping + ", skipHandleInterceptors=" + skipHandleInterceptors + ", skipHandleInterceptorsMap=" + skipHandleInterceptorsMap + ", skipRemoteCallWrappers=" + skipRemoteCallWrappers + ", skipRemoteCallWrappersMap=" + skipRemoteCallWrappersMap + ", skipRemoteCallInterceptors=" + skipRemoteCallInterceptors + ", skipRemoteCallInterceptorsMap=" + skipRemoteCallInterceptorsMap + ", responseCodeMapping=" + responseCodeMapping + ", duplicateErrorCodeTo='" + duplicateErrorCodeTo + '\'' + ", customResponseTemplate=" + customResponseTemplate + '}';
    }
}
