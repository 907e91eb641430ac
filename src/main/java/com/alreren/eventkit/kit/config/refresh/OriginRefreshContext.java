/*
 * Rebuilds the service configuration on demand from the live Spring environment.
 */
package com.alreren.eventkit.kit.config.refresh;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.config.loader.OriginConfigLoader;
import com.alreren.eventkit.kit.config.starter.OriginConfigStarter;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * origin 模式：重新读取 app.toml 到环境中，再由 OriginConfigLoader 生成配置。
 */
public class OriginRefreshContext implements RefreshContext {
    private final ConfigurableApplicationContext context;

    public OriginRefreshContext(ConfigurableApplicationContext context) {
        this.context = context;
    }

    @Override
    public ServiceConfigsProperties refresh() {
        ConfigurableEnvironment env = context.getEnvironment();
        // This must run before the loader, which builds its configs from the same environment; in
        // the other order, the refresh would return the values from the previous load.
        new OriginConfigStarter().load(env);
        return new OriginConfigLoader(env).loadConfig();
    }
}
