/*
 * Describes one cache endpoint whose addr is either a single "host:port" or a comma-separated list
 * of them. isCluster tells the two forms apart; getStandaloneHost and getStandalonePost then read
 * the single form and getClusterInfos the list, and each port passes through getPort, which turns
 * parse failures into ServiceException. equals and hashCode cover su, topics, isDefault, addr and
 * password, while compareDbChanged checks only addr and password.
 */
package com.alreren.eventkit.common.config;

import com.alreren.eventkit.common.exception.ServiceException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

public class CacheConfig {
    private String name;
    private String type;
    private String su;
    private HashSet<String> topics;
    private boolean isDefault;
    /**
     * cache address，single or cluster match cluster by "," standalone:127.0.0.1: 6379 cluster:127.0.0.1:7001,127.0.0.1:7002,127.0.0.1:7003
     */
    private String addr;
    private String password;
    private CachePoolConfig cachePoolConfig;

    /**
     * For another instance of the same class, true means addr or password differ. The same
     * instance or a null argument gives false.
     */
    public boolean compareDbChanged(CacheConfig newCacheConfig) {
        if (this == newCacheConfig) {
            return false;
        }
        if (newCacheConfig == null || getClass() != newCacheConfig.getClass()) {
            return false;
        }
        // For example, the same addr with a new password gives true, while a change to su or
        // topics alone gives false.
        return !(Objects.equals(addr, newCacheConfig.addr) && Objects.equals(password, newCacheConfig.password));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CacheConfig that = (CacheConfig) o;
        // name, type and cachePoolConfig are left out, so two configs that differ only in pool
        // settings count as equal.
        return isDefault == that.isDefault &&
                Objects.equals(su, that.su) &&
                Objects.equals(topics, that.topics) &&
                Objects.equals(addr, that.addr) &&
                Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal configs give the same hash.
        return Objects.hash(su, topics, isDefault, addr, password);
    }

    @JsonIgnore
    public boolean isCluster() {
        // "a:1,b:2" splits into two parts and gives true; an addr with no comma gives one part and
        // false. A null addr throws NullPointerException.
        String[] addrs = addr.split(",");
        return addrs.length > 1;
    }

    /**
     * @return if standalone return redis host
     */
    @JsonIgnore
    public String getStandaloneHost() {
        String[] split = addr.split(":");
        return split[0];
    }

    /**
     * @return if standalone return redis port
     */
    @JsonIgnore
    public int getStandalonePost() {
        String[] split = addr.split(":");
        return getPort(split[1]);
    }

    /**
     * @return if cluster return cluster host port info
     */
    @JsonIgnore
    public Map<String, Integer> getClusterInfos() {
        // Keyed by host instance (IdentityHashMap), so nodes sharing a host each keep an entry. For
        // example, "h:7001,h:7002" yields {h=7001, h=7002}.
        Map<String, Integer> map = new IdentityHashMap<>();

        for (String addrItem : addr.split(",")) {
            // Each item is parsed like a standalone address, so "h1:7001,h2:7002" gives h1=7001
            // and h2=7002.
            String[] split = addrItem.split(":");
            map.put(split[0], getPort(split[1]));
        }
        return map;
    }


    /**
     * Any parse failure, such as "" or "abc", becomes a ServiceException that carries the whole
     * addr string, not just the bad port.
     */
    private int getPort(String port) {
        if (port == null) {
            throw new ServiceException("parse cache fail, port is null, addr:" + addr);
        }
        try {
            return Integer.parseInt(port);
        } catch (Exception e) {
            throw new ServiceException("parse cache fail, port parse fail, addr:" + addr);
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSu() {
        return su;
    }

    public void setSu(String su) {
        this.su = su;
    }

    public HashSet<String> getTopics() {
        return topics;
    }

    public void setTopics(HashSet<String> topics) {
        this.topics = topics;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public CachePoolConfig getCachePoolConfig() {
        return cachePoolConfig;
    }

    public void setCachePoolConfig(CachePoolConfig cachePoolConfig) {
        this.cachePoolConfig = cachePoolConfig;
    }
}
