/*
 * Writes any object as JSON bytes with a fresh Jackson mapper on every call, and wraps any failure
 * in a ServiceException.
 */
package com.alreren.eventkit.kit.codec.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.codec.Encoder;

public class JSONEncoder implements Encoder {
    @Override
    public byte[] encode(Object message) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties becomes {}
            // instead of failing.
            mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
            return mapper.writeValueAsBytes(message);
        } catch (Exception e) {
            throw new ServiceException("SY99999999", "failed to encode object, error:%s", e);
        }
    }
}
