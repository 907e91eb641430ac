package com.alreren.eventkit.kit.transaction.models;

import lombok.Data;

/**
 * Result of Codec.decode: the JSON part of the body read as T, and the raw parameter bytes that
 * followed it. Not itself serialized.
 */
@Data
public class CallbackModel<T> {
    private byte[] paramData;
    private T jsonObject;
}
