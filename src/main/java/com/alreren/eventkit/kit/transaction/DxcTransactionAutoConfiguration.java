/*
 * Wires the compensable-transaction component into a Spring context and enables class-based
 * AspectJ proxies. It defines four beans: a post-processor that validates and registers
 * @Compensable beans, the handler that runs confirm and cancel callbacks, a Manager built from the
 * injected service config and client, and a TransactionProxy that receives that Manager.
 */
package com.alreren.eventkit.kit.transaction;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.client.Client;
import com.alreren.eventkit.kit.transaction.config.DxcBeanProcessor;
import com.alreren.eventkit.kit.transaction.handler.CallbackHandler;
import com.alreren.eventkit.kit.transaction.manager.Manager;
import com.alreren.eventkit.kit.transaction.proxy.TransactionProxy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

// support user project use transaction component

@EnableAspectJAutoProxy(proxyTargetClass = true)
public class DxcTransactionAutoConfiguration {

    @Autowired
    private ServiceConfigsProperties config;
    
    @Autowired
    private Client client;
    
    @Bean
    public DxcBeanProcessor dxcBeanProcessor() {
        return new DxcBeanProcessor();
    }

    @Bean
    public CallbackHandler dxcCallbackHandler() {
        return new CallbackHandler();
    }

    @Bean
    public Manager manager() {
        return new Manager(config,client);
    }

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public TransactionProxy dxcProxy(Manager manager) {
        return new TransactionProxy(config,manager);
    }
}
