package com.alreren.eventkit.sed.client;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;

/**
 * sed client
 */
public interface SedClient {

    /**
     * synchronize call, timeout will be limited with the timeout parameter and the attribute timeout in the message
     *
     * @param message
     * @param timeoutMilliseconds
     * @return
     */
    public com.alreren.eventkit.common.model.Message syncCall(com.alreren.eventkit.common.model.Message message, int timeoutMilliseconds) throws ServiceException;

    /**
     * publish
     *
     * @param message
     */
    public void publish(com.alreren.eventkit.common.model.Message message) throws ServiceException;

    /**
     * reply the semi call
     *
     * @param message
     */
    public void replySemiSyncCall(com.alreren.eventkit.common.model.Message message) throws ServiceException;
}
