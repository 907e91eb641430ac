/*
 * Exposes a Client bean built from the container's SED client bean.
 */
package com.alreren.eventkit.kit.client;

import com.alreren.eventkit.sed.client.SedClient;

import org.springframework.context.annotation.Bean;

public class ClientAutoConfiguration {

    @Bean
    public Client client(SedClient sedClient) {
        return new Client(sedClient);
    }

}
