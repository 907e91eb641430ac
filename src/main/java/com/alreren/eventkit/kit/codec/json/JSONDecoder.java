/*
 * Reads a JSON body into the requested class with Jackson. A null or empty body gives null, and
 * any parse failure is wrapped in a ServiceException.
 */
package com.alreren.eventkit.kit.codec.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.codec.Decoder;

public class JSONDecoder implements Decoder {
    @Override
    public <T> T decode(byte[] body, Class<T> clazz) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            // A new mapper is built on every call, so no mapper configuration is shared between
            // decodes.
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
            return mapper.readValue(body, clazz);
        } catch (Exception e) {
            throw new ServiceException("SY99999999", "failed to decode body, error:%s", e);
        }
    }
}
