/*
 * Dimension is a Jackson-mapped set of lookup coordinates: tenant, workspace, environment, a
 * nested Topic and a type string. Each setter returns this, so build() starts a chain such as
 * Dimension.build().setTenant(t).setTopic(Topic.build().setTopicType(x)). It is passed to
 * GLSInterface lookups and wrapped in LookupArgs and LookupsArgs.
 */
package com.alreren.eventkit.common.model.glsdlf;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Dimension {
    @JsonProperty("tenant")
    private String tenant;

    @JsonProperty("workspace")
    private String workspace;

    @JsonProperty("environment")
    private String environment;

    @JsonProperty("topic")
    private Topic topic;

    /**
     * The Java field is suType but its JSON key is "dcnType", the same key PrimarySu uses for its
     * type.
     */
    @JsonProperty("dcnType")
    private String suType;

    public String getTenant() {
        return tenant;
    }

    public Dimension setTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    public String getWorkspace() {
        return workspace;
    }

    public Dimension setWorkspace(String workspace) {
        this.workspace = workspace;
        return this;
    }

    public String getEnvironment() {
        return environment;
    }

    public Dimension setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    public Topic getTopic() {
        return topic;
    }

    public Dimension setTopic(Topic topic) {
        this.topic = topic;
        return this;
    }

    public String getSuType() {
        return suType;
    }

    public Dimension setSuType(String suType) {
        this.suType = suType;
        return this;
    }

    public static Dimension build() {
        return new Dimension();
    }
}
