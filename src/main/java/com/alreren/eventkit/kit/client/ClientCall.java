/*
 * Runs one numbered call attempt, returning a response or an error for retrying.
 */
package com.alreren.eventkit.kit.client;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.tuples.Tuple2;

@FunctionalInterface
interface ClientCall<T> {
    Tuple2<ResponseMeta<T>, ServiceException> call(int attempt);
}
