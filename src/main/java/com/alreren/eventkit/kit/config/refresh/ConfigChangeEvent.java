/*
 * Spring application event carrying the configuration before and after a change, with the given
 * context as its source. RefreshTask overwrites the object passed as oldConfig right after
 * publishing, so listeners must read it while handling the event.
 */
package com.alreren.eventkit.kit.config.refresh;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;

import org.springframework.context.ApplicationEvent;

public class ConfigChangeEvent extends ApplicationEvent {
    private final ServiceConfigsProperties oldConfig;
    private final ServiceConfigsProperties newConfig;

    public ConfigChangeEvent(Object context, ServiceConfigsProperties oldConfig, ServiceConfigsProperties newConfig) {
        super(context);
        this.oldConfig = oldConfig;
        this.newConfig = newConfig;
    }

    public ServiceConfigsProperties getOldConfig() {
        return oldConfig;
    }

    public ServiceConfigsProperties getNewConfig() {
        return newConfig;
    }
}
