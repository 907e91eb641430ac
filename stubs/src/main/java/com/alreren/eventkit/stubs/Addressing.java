// Stand-in for the addressing service (not the real one), answered by the stand-in sidecar; see the class comment.
package com.alreren.eventkit.stubs;

import com.alibaba.fastjson.JSON;
import com.moandjiezana.toml.Toml;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the addressing service that Repository.init asks by a sync call to
 * `addressing.topicIDOfServer`; not the real service. It answers event [addressing].eventId with the
 * cache settings of the caller's dstOrg.dstWks.dstEnv, read from the table
 * [addressing.&lt;org&gt;.&lt;wks&gt;.&lt;env&gt;], as {errorCode, errorMsg, response}; errorCode 1 when there is none.
 */
public class Addressing {
    public static void register(Toml settings) {
        Toml table = settings.getTable("addressing");
        if (null == table) {
            return;
        }
        Sidecar.SERVICES.put(table.getString("eventId"), message -> {
            Map<String, String> topic = message.getTopicAttribute();
            String dimension = String.join(".", topic.get("dstOrg"), topic.get("dstWks"), topic.get("dstEnv"));
            Toml cache = table.getTable(dimension);
            Map<String, Object> reply = new HashMap<>();
            reply.put("errorCode", null == cache ? 1 : 0);
            reply.put("errorMsg", null == cache ? "no cache settings for " + dimension : "");
            reply.put("response", null == cache ? null : cache.toMap());
            message.setBody(JSON.toJSONBytes(reply));
            return message;
        });
    }
}
