/*
 * Read-only view of a reply: its body, its codec types and its options.
 */
package com.alreren.eventkit.kit.client;

import com.alreren.eventkit.kit.enums.CodecType;

public interface Response {
    Object body();

    CodecType encoder();

    CodecType decoder();

    ResponseOptions responseOptions();
}
