/*
 * Carries a result of type T together with its raw body bytes and a ConcurrentHashMap of headers,
 * filled through chained setters. originBody() and getBody() return the same stored array, and
 * header() and getHeader() return the same map.
 */
package com.alreren.eventkit.kit.client.mesh;

import com.alreren.eventkit.kit.client.ResponseMeta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultResponseMeta<T> implements ResponseMeta<T> {
    private T response;
    private byte[] body;
    private ConcurrentHashMap<String, String> header;

    @Override
    public T response() {
        return response;
    }

    @Override
    public byte[] originBody() {
        return body;
    }

    @Override
    public Map<String, String> header() {
        return header;
    }

    public DefaultResponseMeta setResponse(T response) {
        this.response = response;
        return this;
    }

    public byte[] getBody() {
        return body;
    }

    public ConcurrentHashMap<String, String> getHeader() {
        return header;
    }

    /**
     * This keeps the given map itself. When the argument's static type is ConcurrentHashMap, Java
     * picks this overload over the Map one, so no copy is made.
     */
    public void setHeader(ConcurrentHashMap<String, String> header) {
        this.header = header;
    }

    public DefaultResponseMeta setBody(byte[] body) {
        this.body = body;
        return this;
    }

    /**
     * The entries are copied into a new ConcurrentHashMap, so later changes to the argument are
     * not seen. A null map, or a null key or value inside it, throws NullPointerException.
     */
    public DefaultResponseMeta setHeader(Map<String, String> header) {
        this.header = new ConcurrentHashMap<String, String>(header);
        return this;
    }

    /**
     * The map is created on first use, and a repeated key overwrites its earlier value.
     */
    public DefaultResponseMeta addKeyToHeader(String key, String value) {
        if (null ==  header) {
            header = new ConcurrentHashMap<>();
        }
        header.put(key, value);
        return this;
    }

    public static DefaultResponseMeta build() {
        return new DefaultResponseMeta<>();
    }
}
