/*
 * Source of the latest configuration, called once a minute by RefreshTask.
 */
package com.alreren.eventkit.kit.config.refresh;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;

public interface RefreshContext {
    /**
     * 拉取最新的配置
     */
    ServiceConfigsProperties refresh();
}
