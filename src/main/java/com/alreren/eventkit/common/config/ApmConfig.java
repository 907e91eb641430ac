package com.alreren.eventkit.common.config;

import java.util.Objects;

/**
 * APM settings. ApmInterceptor and ApmWrapper skip APM logging only when this section is present
 * and enable is false; an absent section leaves APM on.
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
