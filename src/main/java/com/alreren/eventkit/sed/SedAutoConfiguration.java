/*
 * Registers the heartbeat pipeline as Spring beans: one SedClient is built from the configured
 * server address, the default Heartbeat publishes through it, and HeartbeatTask schedules that
 * Heartbeat. GlsOperate is built from the same injected configuration. @EnableScheduling is what
 * makes Spring call HeartbeatTask as a SchedulingConfigurer.
 */
package com.alreren.eventkit.sed;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.sed.callback.DefaultHeartbeat;
import com.alreren.eventkit.sed.callback.Heartbeat;
import com.alreren.eventkit.sed.callback.HeartbeatTask;
import com.alreren.eventkit.sed.client.SedClient;
import com.alreren.eventkit.sed.client.impl.DefaultSedClient;
import com.alreren.eventkit.sed.gls.GlsOperate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * sed autoconfigure
 */
@EnableScheduling
public class SedAutoConfiguration{
    /**
     * Field injection means the config is filled in before any of the bean methods below run, so
     * each of them can read it.
     */
    @Autowired
    private ServiceConfigsProperties config;

    @Bean
    public Heartbeat defaultHeartbeat(SedClient sedClient){
        // Every heartbeat publish goes through the one client built from the configured server
        // address.
        return new DefaultHeartbeat(sedClient);
    }


    @Bean
    public SedClient sedClient(){
        // The address is read once, here, so later changes to the configured server address do not
        // reach this client.
        return new DefaultSedClient(config.getServerAddress());
    }

    @Bean
    public GlsOperate glsOperate(){
        return new GlsOperate(config);
    }

    @Bean
    public HeartbeatTask heartbeatTask(Heartbeat heartbeat) {
        return new HeartbeatTask(config, heartbeat);
    }

}
