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
    public Message syncCall(Message message, int timeoutMilliseconds) throws ServiceException;

    /**
     * publish
     *
     * @param message
     */
    public void publish(Message message) throws ServiceException;

    /**
     * reply the semi call
     *
     * @param message
     */
    public void replySemiSyncCall(Message message) throws ServiceException;
}
