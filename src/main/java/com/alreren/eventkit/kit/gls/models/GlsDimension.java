/*
 * Holds the tenant, workspace and environment sent with GLS requests, and gives them value
 * equality over exactly those three fields. The explicit equals and hashCode replace the ones
 * Lombok @Data would otherwise generate.
 */
package com.alreren.eventkit.kit.gls.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import java.io.Serializable;
import java.util.Objects;

/**
 * GLS 请求的基础维度。Serializable 是为了子类 DataDimension 序列化时保留这三个字段。
 * equals 用 getClass() 比较，因此 GlsDimension 与 DataDimension 双向都不相等。
 */
@Data
public class GlsDimension implements Serializable {

    @JsonProperty("tenant")
    private String tenant;
    @JsonProperty("workspace")
    private String workspace;
    @JsonProperty("environment")
    private String environment;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlsDimension that = (GlsDimension) o;
        return Objects.equals(tenant, that.tenant) && Objects.equals(workspace, that.workspace) &&
                Objects.equals(environment, that.environment);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal dimensions share a hash and
        // can serve as map keys.
        return Objects.hash(tenant, workspace, environment);
    }
}
