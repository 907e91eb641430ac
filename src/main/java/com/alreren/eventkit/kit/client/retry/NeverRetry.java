/*
 * Retry policy that refuses every retry: retry returns false for any request, any retry count and
 * any service error.
 */
package com.alreren.eventkit.kit.client.retry;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.client.Request;
import com.alreren.eventkit.kit.client.Retry;

/**
 * Service request is never retried.
 */
public class NeverRetry implements Retry {

    @Override
    public boolean retry(Request request, int retryCount, ServiceException err) {
        return false;
    }
}
