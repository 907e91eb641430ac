/*
 * Strategy that answers, from a request, a retry count and a ServiceException, whether to retry.
 */
package com.alreren.eventkit.kit.client;

import com.alreren.eventkit.common.exception.ServiceException;

public interface Retry {
    boolean retry(Request request, int retries, ServiceException serviceException);
}
