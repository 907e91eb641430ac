/*
 * Builds and publishes one heartbeat message per call. Topic attributes mark it as type HBT with
 * the given topic id, and app props carry the language and the kit version held statically by
 * HeartbeatTask. The body is a small JSON object with the current config version. Publish failures
 * are printed and swallowed, so a failed heartbeat never escapes to the scheduler that calls it.
 */
package com.alreren.eventkit.sed.callback;

import com.alreren.eventkit.common.config.ConfigVersion;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.sed.client.SedClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default heartbeat operation
 */
public class DefaultHeartbeat implements Heartbeat{
    private static final Logger logger = LoggerFactory.getLogger(DefaultHeartbeat.class);

    private final SedClient sedClient;

    public DefaultHeartbeat(SedClient sedClient){
        this.sedClient = sedClient;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, writing only the n bytes each read filled.
     * The input stream is not closed here; the caller still owns it.
     */
    public static byte[] fileInputStreamToBytes(InputStream fis) throws Exception {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            return bos.toByteArray();
        }
    }


    @Override
    public void sendHeartbeat(String topicId) {

        logger.debug("debug send heart, topic id:[{}]", topicId);
        
        // build the message
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("type","HBT");
        attributes.put("id",topicId);

        Message message = new Message();
        message.setTopicAttribute(attributes);

        // 确定语言和版本号
        HashMap<String,String> appProps = new HashMap<>();
        appProps.put("service.lang.type", "java");
        // This is whatever SetKitVersion last stored, or null if it was never called.
        appProps.put("version.eventkit.kit", HeartbeatTask.GetKitVersion());
        message.setAppProps(appProps);

        // The value is inserted without quotes, so a config version of 3 yields the body
        // {"configVersion":3}.
        String body = "{\"configVersion\":"+ConfigVersion.getInstance().getConfigVersion()+"}";
        message.setBody(body.getBytes(StandardCharsets.UTF_8));
        // 发布heart的消息
        try {
            logger.debug("publish message: {}", new String(message.getBody()));
            sedClient.publish(message);
        } catch (Exception e) {
            // Swallowing the exception lets the next scheduled heartbeat still run after a failed
            // publish.
            e.printStackTrace();
        }
    }
}
