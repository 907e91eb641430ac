/*
 * Refresh source that never yields a configuration, so every scheduled RefreshTask run returns
 * immediately.
 */
package com.alreren.eventkit.kit.config.refresh;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;

public class StandardRefreshContext implements RefreshContext {

    @Override
    public ServiceConfigsProperties refresh() {
        return null;
    }
}
