/*
 * Keeps a static map from service name to CompensableContext. Registering a name again replaces
 * the earlier entry, and looking up an unknown name returns null.
 */
package com.alreren.eventkit.kit.transaction.register;

import com.alreren.eventkit.kit.transaction.compensable.CompensableContext;

import java.util.HashMap;
import java.util.Map;

public class Register {

    private static final Map<String, CompensableContext> CompensableMapping = new HashMap<>();

    public static void registerDxcHandler(String serviceName, CompensableContext context) {
        CompensableMapping.put(serviceName, context);
    }

    public static CompensableContext getCompensable(String serviceName) {
        return CompensableMapping.get(serviceName);
    }
}
