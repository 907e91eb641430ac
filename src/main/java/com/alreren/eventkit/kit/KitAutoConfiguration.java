/*
 * Wires the kit into a Spring context. The @Import list pulls in the config, data source, cloud,
 * sed, client, interceptor, Redis, mask, gls, server and wrapper configurations. This class adds a
 * RemoteCall bean and a SpringContextUtil bean. The injected ServiceConfigsProperties is shared by
 * the RemoteCall and by the startup hook, which hands it to the Repository singleton once the
 * context has started, so the cache operator can exist only from then on.
 */
package com.alreren.eventkit.kit;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.cache.v1.repository.Repository;
import com.alreren.eventkit.kit.cache.v2.DynamicRedisAutoConfiguration;
import com.alreren.eventkit.kit.client.Client;
import com.alreren.eventkit.kit.client.ClientAutoConfiguration;
import com.alreren.eventkit.kit.cloud.CloudSupportAutoConfiguration;
import com.alreren.eventkit.kit.config.ConfigAutoConfiguration;
import com.alreren.eventkit.kit.db.DynamicDataSourceAutoConfiguration;
import com.alreren.eventkit.kit.gls.GlsAutoConfiguration;
import com.alreren.eventkit.kit.handler.call.DefaultRemoteCall;
import com.alreren.eventkit.kit.handler.call.RemoteCall;
import com.alreren.eventkit.kit.interceptor.InterceptorAutoConfiguration;
import com.alreren.eventkit.kit.mask.MaskAutoConfiguration;
import com.alreren.eventkit.kit.server.ServerAutoConfiguration;
import com.alreren.eventkit.kit.utils.SpringContextUtil;
import com.alreren.eventkit.kit.wrapper.WrapperAutoConfiguration;
import com.alreren.eventkit.sed.SedAutoConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;

@Import({ConfigAutoConfiguration.class, DynamicDataSourceAutoConfiguration.class,
        CloudSupportAutoConfiguration.class, SedAutoConfiguration.class,
        ClientAutoConfiguration.class, InterceptorAutoConfiguration.class,
        DynamicRedisAutoConfiguration.class, MaskAutoConfiguration.class,
        GlsAutoConfiguration.class, ServerAutoConfiguration.class,
        InterceptorAutoConfiguration.class, WrapperAutoConfiguration.class})
public class KitAutoConfiguration {

    // Field-injected and read by both remoteCallInc and initRepository.
    private @Autowired
    ServiceConfigsProperties config;

    @Bean
    public RemoteCall remoteCallInc(Client client) {
        // Spring supplies the Client bean as a method parameter, so DefaultRemoteCall receives
        // both the client and the service config.
        return new DefaultRemoteCall(client, config);
    }

    @Bean
    public SpringContextUtil springContextUtil(){
        // Repository.init calls the static SpringContextUtil.getBean to find SedClient, so this
        // helper has to be registered in the same context.
        return new SpringContextUtil();
    }

    // Runs once the context has started, so SedClient can be resolved; init itself skips when
    // addressing is disabled.
    @EventListener(ApplicationStartedEvent.class)
    public void initRepository() {
        Repository.getInstance().init(config);
    }


}
