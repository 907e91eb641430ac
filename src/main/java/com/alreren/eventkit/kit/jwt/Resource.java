/*
 * Holds workspace and environment lists whose JSON keys are "j" and "k"; Jackson applies the
 * getter annotations to both reading and writing.
 */
package com.alreren.eventkit.kit.jwt;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Resource {
    //工作空间列表信息
    private String[] workspace;
    //环境列表信息
    private String[] environments;

    @JsonProperty("j")
    public String[] getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String[] workspace) {
        this.workspace = workspace;
    }

    @JsonProperty("k")
    public String[] getEnvironments() {
        return environments;
    }

    public void setEnvironments(String[] environments) {
        this.environments = environments;
    }
}
