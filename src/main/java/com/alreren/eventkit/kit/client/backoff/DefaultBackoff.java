/*
 * Gives a zero wait when retries is 0 and otherwise returns the request's retryWaitingTime, which
 * does not change with the count.
 */
package com.alreren.eventkit.kit.client.backoff;

import com.alreren.eventkit.kit.client.Backoff;
import com.alreren.eventkit.kit.client.Request;

import java.time.Duration;

public class DefaultBackoff implements Backoff {
    @Override
    public Duration backoff(Request request, int retries) {
        if (0 == retries) {
            return Duration.ofMillis(0);
        }
        // With a 500 ms setting, retries 1, 2 and 3 each return 500 ms, and null comes back when
        // the option was never set.
        return request.requestOptions().getRetryWaitingTime();
    }
}
