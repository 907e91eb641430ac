/*
 * Retry policy that approves every retry: retry returns true whatever the request, the retry count
 * so far or the service error.
 */
package com.alreren.eventkit.kit.client.retry;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.client.Request;
import com.alreren.eventkit.kit.client.Retry;

/**
 * Service request is always retried.
 */
public class AlwaysRetry implements Retry {

    @Override
    public boolean retry(Request request, int retryCount, ServiceException err) {

        return true;
    }
}
