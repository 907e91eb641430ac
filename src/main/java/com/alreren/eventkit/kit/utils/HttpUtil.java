package com.alreren.eventkit.kit.utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;

public class HttpUtil {
    /**
     * One client is built when the class loads and every call shares it.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    /**
     * 执行请求，响应实体留给调用方读取。
     */
    public static HttpResponse httpExecute(HttpPost httpPost) throws IOException {
        // The caller must consume or close the response entity to release the connection.
        return CLIENT.execute(httpPost);
    }
}
