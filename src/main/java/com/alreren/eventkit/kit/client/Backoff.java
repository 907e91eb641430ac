/*
 * Supplies the delay to wait before a numbered attempt of a request.
 */
package com.alreren.eventkit.kit.client;

import java.time.Duration;

public interface Backoff {
    Duration backoff(Request request, int attempt);
}
