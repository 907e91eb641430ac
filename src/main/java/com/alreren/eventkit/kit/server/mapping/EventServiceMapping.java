/*
 * Keeps a static, process-wide registry from event IDs to handler triples (target object, Method,
 * Router annotation). Definite entries match an event ID exactly. Expression entries carry a
 * RouterType and match by prefix, suffix or full regular expression. match tries the exact table
 * first and scans the expression table only when nothing is found there.
 */
package com.alreren.eventkit.kit.server.mapping;

import com.alreren.eventkit.common.tuples.Tuple3;
import com.alreren.eventkit.common.tuples.Tuple4;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.enums.RouterType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventServiceMapping {

    /**
     * Keyed by the exact event ID; adding an ID that already exists replaces the earlier handler.
     */
    private static final Map<String, Tuple3<Object, Method, Router>> definiteEventHandlers =
            new ConcurrentHashMap<>();

    private static final Map<String, Tuple4<Object, Method, Router, RouterType>>
            expressionEventHandlers = new ConcurrentHashMap<>();

    public static boolean isDefiniteEventHandlersContainsKey(String key) {
        return definiteEventHandlers.containsKey(key);
    }

    public static boolean isExpressionEventHandlersContainsKey(String key) {
        return expressionEventHandlers.containsKey(key);
    }

    public static void addDefinite(String eventID, Tuple3<Object, Method, Router> targetService) {
        definiteEventHandlers.put(eventID, targetService);
    }

    public static void addExpression(
            String eventID, Tuple4<Object, Method, Router, RouterType> targetService) {
        expressionEventHandlers.put(eventID, targetService);
    }

    public static Tuple3<Object, Method, Router> match(String eventID) {
        Tuple3<Object, Method, Router> target = definiteEventHandlers.get(eventID);
        if (null == target) {
            // The scan stops at the first matching entry, and ConcurrentHashMap iteration order is
            // unspecified, so when several expressions match one ID, which handler wins is not
            // fixed. For example, with prefix "order." and suffix ".created", "order.created" may
            // go to either handler.
            for (Map.Entry<String, Tuple4<Object, Method, Router, RouterType>> entry :
                    expressionEventHandlers.entrySet()) {
                String key = entry.getKey();
                Tuple4<Object, Method, Router, RouterType> value = entry.getValue();
                boolean isMatch = false;
                switch (value.fourth) {
                    case EVENT_PREFIX:
                        if (eventID.startsWith(key)) {
                            isMatch = true;
                        }
                        break;
                    case EVENT_SUFFIX:
                        if (eventID.endsWith(key)) {
                            isMatch = true;
                        }
                        break;
                    case EVENT_EXPRESSION:
                        // The key is compiled on every call, and matches() requires the whole ID
                        // to match: key "ord.*" matches "order1", but key "ord" does not. A key
                        // that is not a valid regex throws PatternSyntaxException out of match.
                        Pattern expression = Pattern.compile(key);
                        Matcher m = expression.matcher(eventID);
                        if (m.matches()) {
                            isMatch = true;
                        }
                        break;
                    default:
                        isMatch = false;
                }
                if (isMatch) {
                    target = Tuple3.of(value.fst, value.snd, value.third);
                    break;
                }
            }
        }
        return target;
    }

    public static boolean isMatched(String eventID) {
        Tuple3<Object, Method, Router> targetService = match(eventID);
        return targetService != null;
    }

    public static Map<String, Tuple3<Object, Method, Router>> getAllData() {
        Map<String, Tuple3<Object, Method, Router>> allHandlers = new HashMap<>();
        for (Map.Entry<String, Tuple4<Object, Method, Router, RouterType>> entry :
                expressionEventHandlers.entrySet()) {
            Tuple4<Object, Method, Router, RouterType> handler = entry.getValue();
            allHandlers.put(
                    entry.getKey(), Tuple3.of(handler.fst, handler.snd, handler.third));
        }
        // Definite entries are added last, so when the same key exists in both tables, the
        // returned copy holds the exact-match handler.
        allHandlers.putAll(definiteEventHandlers);
        return allHandlers;
    }
}
