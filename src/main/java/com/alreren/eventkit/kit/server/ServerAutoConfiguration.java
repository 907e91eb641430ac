/*
 * Wires the server-side beans. One ErrorWrapper and one Executor are shared by the HTTP and mesh
 * handlers, and ServerInitializer receives both handlers to start them once the application is
 * ready. RouterRegistrar gets the same service config so it can fill the event registry while
 * beans are created.
 */
package com.alreren.eventkit.kit.server;

import com.alreren.eventkit.common.config.LangConfigsProperties;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.client.Client;
import com.alreren.eventkit.kit.server.handler.HttpHandler;
import com.alreren.eventkit.kit.server.handler.MeshHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class ServerAutoConfiguration {

    @Autowired
    private ServiceConfigsProperties config;

    @Autowired
    private LangConfigsProperties langConfig;

    @Autowired
    private Client client;

    @Bean
    private RouterRegistrar routerRegistrar() {
        // As a BeanPostProcessor it is created ahead of ordinary beans, so their Router methods
        // are registered as they initialize.
        return new RouterRegistrar(config);
    }

    @Bean
    public ErrorWrapper errorWrapper() {
        return new ErrorWrapper(langConfig, config);
    }

    @Bean
    public Executor executor(ErrorWrapper errorWrapper) {
        return new Executor(config, errorWrapper, client);
    }

    @Bean
    public HttpHandler jettyHttpHandler(Executor executor, ErrorWrapper errorWrapper) {
        return new HttpHandler(config, executor, errorWrapper);
    }

    @Bean
    public MeshHandler jettyMeshHandler(Executor executor, ErrorWrapper errorWrapper) {
        return new MeshHandler(config, executor, errorWrapper);
    }

    @Bean
    public ServerInitializer serverInitializer(HttpHandler jettyHttpHandler, MeshHandler jettyMeshHandler) {
        // The mesh handler is passed before the HTTP handler to match the ServerInitializer
        // constructor order.
        return new ServerInitializer(config, jettyMeshHandler, jettyHttpHandler);
    }
}
