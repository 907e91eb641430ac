package com.alreren.eventkit.common.config;

import java.util.Objects;

/**
 * APM settings. ApmInterceptor skips APM logging only when this section is present and enable is
 * false; ApmWrapper also skips it when the section is absent. Origin config always sets it from
 * apm.enable, off by default.
 */
public class ApmConfig {
    private boolean enable;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ApmConfig that = (ApmConfig) o;
        return enable == that.enable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enable);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "ApmConfig{" +
                "enable=" + enable +
                '}';
    }
}
