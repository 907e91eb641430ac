package com.alreren.eventkit.kit.mask;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.alreren.eventkit.kit.mask.masker.Masker;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.minidev.json.JSONArray;

/**
 * JsonMask
 * 使用jsonpath表达式进行判断
 */
public class JsonMask {
    /**
     * 根据配置规则对json进行脱敏
     *
     * @param jsonBytes json
     * @param maskRules maskRules
     * @return 脱敏完成的json
     */
    public static byte[] mask(byte[] jsonBytes, Set<String> maskRules) {
        String json = new String(jsonBytes, StandardCharsets.UTF_8);
        for (String rule : maskRules) {
            // Rules take the form key|maskerName|parameter. The pipe is escaped because split
            // takes a regex. A rule with fewer than two fields is skipped, and only the third
            // field is used as the parameter.
            String[] fields = rule.split("\\|");
            if (fields.length < 2) {
                continue;
            }
            String key = fields[0];
            String maskerName = fields[1].toLowerCase();
            String parameter = null;
            if (fields.length >= 3) {
                parameter = fields[2];
            }
            // The cache is only filled on ApplicationStartedEvent, so before then every rule
            // misses here and is skipped.
            Masker masker = MaskAutoConfiguration.maskerCache.get(maskerName);
            if (masker == null) {
                continue;
            }
            // Each rule reparses the output of the previous one, so two rules on the same key
            // stack in set iteration order.
            try {
                json = jsonMasking(json, key, masker, parameter);
            } catch (PathNotFoundException e) {
                // 路径不存在的规则跳过，其余规则照常脱敏
            }
        }
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * json脱敏
     *
     * @param json          json
     * @param key           key
     * @param masker        masker
     * @param maskParameter parameter
     * @return 脱敏完成的json
     */
    public static String jsonMasking(String json, String key, Masker masker, String maskParameter) {
        if (!key.contains("[*]")) {
            //jsonpath normal
            DocumentContext document = JsonPath.parse(json);
            // With JsonPath's default configuration, a key that does not exist throws instead of
            // being skipped.
            Object value = document.read(key);
            // The parameter is passed as a single vararg. A rule with no third field passes none, so
            // the masker gets an empty array.
            Object maskValue = maskParameter == null ? masker.mask(value) : masker.mask(value, maskParameter);
            return document.set(key, maskValue).jsonString();
        }
        //jsonpath array
        return jsonMaskingWithArray(json, key, masker, maskParameter);
    }

    /**
     * json脱敏(数组)
     *
     * @param json          json
     * @param key           key
     * @param masker        masker
     * @param maskParameter parameter
     * @return 脱敏完成的json
     */
    private static String jsonMaskingWithArray(String json, String key, Masker masker, String maskParameter) {
        //jsonpath array
        DocumentContext document = JsonPath.parse(json);
        String arrayKey = key.substring(0, key.indexOf("[*]"));
        Object arrayValue = document.read(arrayKey);
        // The value is left untouched unless the part before the first [*] resolves to exactly a
        // JSONArray. An empty array also returns it unchanged.
        if (arrayValue.getClass() != JSONArray.class) {
            return json;
        }
        JSONArray jsonArray = (JSONArray) arrayValue;
        for (int i = 0; i < jsonArray.size(); i++) {
            // Only the first [*] is expanded: $.items[*].name with i=1 becomes $.items[1].name.
            String elementKey = key.substring(0, key.indexOf("[*]")) + "[" + i + "]" + key.substring(key.indexOf("[*]") + 3);
            Object value;
            try {
                value = document.read(elementKey);
            } catch (PathNotFoundException e) {
                // 该元素没有此字段，跳过，其余元素照常脱敏
                continue;
            }
            Object maskValue = maskParameter == null ? masker.mask(value) : masker.mask(value, maskParameter);
            json = document.set(elementKey, maskValue).jsonString();
        }
        return json;
    }
}
