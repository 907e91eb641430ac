/*
 * Provides a ShardingDataOperator bean built from the Spring-injected service configuration and
 * GlsOperate.
 */
package com.alreren.eventkit.kit.gls;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.gls.operator.DefaultShardingDataOperator;
import com.alreren.eventkit.kit.gls.operator.ShardingDataOperator;
import com.alreren.eventkit.sed.gls.GlsOperate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class GlsAutoConfiguration {
    @Autowired
    private ServiceConfigsProperties config;

    @Autowired
    private GlsOperate glsOperate;

    /**
     * When the container calls this method, both autowired fields have already been filled, so the
     * operator receives them set.
     */
    @Bean
    public ShardingDataOperator shardingDataOperator() {
        return new DefaultShardingDataOperator(glsOperate, config);
    }
}
