/*
 * Finds the database type for the su of the current HandlerContext by scanning the db section of
 * that context's service configuration for an entry with the same su.
 */
package com.alreren.eventkit.kit.db.util;

import com.alreren.eventkit.common.config.DBConfig;
import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.contexts.HandlerContext;

import java.util.Map;

public class Util {
    public static String currentDbType () {
        HandlerContext context = HandlerContext.getContext();
        if (null != context) {
            String su = context.getSu();
            ServiceConfigsProperties serviceConfigsProperties = context.getServiceConfigsProperties();
            if (null != serviceConfigsProperties) {
                Map<String, DBConfig> dbConfigs = serviceConfigsProperties.getDb();
                if (null != dbConfigs) {
                    // Returns the type of the first matching entry in the map's iteration order; a
                    // missing context, missing properties, missing db map or no match all give
                    // null.
                    for (Map.Entry<String, DBConfig> entry : dbConfigs.entrySet()) {
                        DBConfig dbConfig = entry.getValue();
                        if (su.equals(dbConfig.getSu())) {
                            return dbConfig.getType();
                        }
                    }
                }
            }
        }
        return null;
    }

}
