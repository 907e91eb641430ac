/*
 * Supplies a call's body, its encoder and decoder types, and its options.
 */
package com.alreren.eventkit.kit.client;

import com.alreren.eventkit.kit.enums.CodecType;

public interface Request {
    Object body();

    CodecType encoder();

    CodecType decoder();

    RequestOptions requestOptions();
}
