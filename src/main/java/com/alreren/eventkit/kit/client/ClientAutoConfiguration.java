package com.alreren.eventkit.kit.client;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.sed.client.impl.DefaultSedClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class ClientAutoConfiguration {

    @Autowired
    private ServiceConfigsProperties config;

    @Bean
    public Client client() {
        DefaultSedClient sedClient = new DefaultSedClient(
                config.getServerAddress()
        );

        return new Client(sedClient);
    }

}
