// Stand-in for the GLS server (not the real one): sharding relations kept in memory, reached through the stand-in sidecar.
package com.alreren.eventkit.stubs;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.model.Message;
import com.alreren.eventkit.kit.gls.models.Constants;
import com.alreren.eventkit.sed.gls.GlsConstant;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.moandjiezana.toml.Toml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * STAND-IN for the GLS server, not the real one. Relations (data key type|class|id -> SU) are kept
 * in memory per scope: tenant, workspace, environment and suType. A topic's suType comes from
 * [gls.topics] (topic id -> suType) and the SUs of a suType from [gls.sus]; a new binding goes to
 * the SU picked by the hash of its first key, or to the SU its keys are already bound to. Answers
 * the kit's event ids (GlsCreateDxc, GlsUpdateDxc, GlsExist, GlsRemoveDxc, GlsSuList; envelope
 * errorCode/errorMsg/response) and the /v1/gls/* paths (envelope code/data). An empty class is
 * taken as the type, as the kit's lookups do.
 */
public class Gls {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PARAM_NULL = String.valueOf(GlsConstant.PARAM_NULL);
    private static final String NOT_FOUND = String.valueOf(GlsConstant.NOT_FOUND);

    private final Map<String, String> topics = new HashMap<>();
    private final Map<String, List<String>> sus = new HashMap<>();
    /** scope tenant|workspace|environment|suType -> data key -> SU */
    private final Map<String, Map<String, String>> relations = new ConcurrentHashMap<>();

    /** settings: the [gls] table of sidecar.toml, with [gls.topics] and [gls.sus]. */
    static void register(Toml settings) {
        Gls gls = new Gls();
        Toml table = settings.getTable("gls");
        if (null != table && null != table.getTable("topics")) {
            table.getTable("topics").toMap().forEach((topic, suType) -> gls.topics.put(topic, suType.toString()));
        }
        if (null != table && null != table.getTable("sus")) {
            table.getTable("sus").toMap().forEach((suType, list) -> gls.sus.put(suType, ((List<?>) list).stream().map(Object::toString).toList()));
        }
        Sidecar.SERVICES.put(Constants.BindShardingDataTopicID, event(gls::bind));
        Sidecar.SERVICES.put(Constants.UpdateShardingDataTopicID, event(gls::update));
        Sidecar.SERVICES.put(Constants.ShardingDataExistCheckTopicID, event(r -> gls.bound(gls.scope(r.path("dimension"))).containsKey(key(r.path("element"), "glsType", "glsClass", "dataId"))));
        Sidecar.SERVICES.put(Constants.ShardingDataRemoveTopicID, event(r -> {
            gls.relations.values().forEach(bound -> bound.remove(key(r, "glsType", "glsClass", "dataId")));
            return null;
        }));
        Sidecar.SERVICES.put(Constants.QuerySUListTopicID, event(gls::suList));
        Sidecar.PATHS.put(GlsConstant.LOOKUP_PATH, path(gls::lookup));
        Sidecar.PATHS.put(GlsConstant.LOOKUPS_PATH, path(gls::lookups));
        Sidecar.PATHS.put(GlsConstant.LOOK_LIST, path(gls::lookList));
        Sidecar.PATHS.put(GlsConstant.LOOK_SU_TYPE, path(r -> {
            String suType = gls.suType(r);
            if (null == suType) {
                throw new ServiceException(NOT_FOUND, "no suType for %s", r);
            }
            return suType;
        }));
    }

    /** GlsCreateDxc: binds every element to the SU one of them is already bound to, or to a new one. */
    private Object bind(JsonNode request) {
        String scope = scope(request.path("dimension"));
        Map<String, String> bound = bound(scope);
        List<String> keys = new ArrayList<>();
        request.path("elements").forEach(element -> keys.add(key(element, "glsType", "glsClass", "dataId")));
        if (keys.isEmpty()) {
            throw new ServiceException(PARAM_NULL, "no elements to bind");
        }
        List<String> catalogue = sus.get(suType(scope));
        String su = keys.stream().map(bound::get).filter(Objects::nonNull).findFirst()
                .orElse(catalogue.get(Math.floorMod(keys.get(0).hashCode(), catalogue.size())));
        keys.forEach(key -> bound.put(key, su));
        return primarySu(suType(scope), su, "suType", "suId");
    }

    /** GlsUpdateDxc: elements go to appendToSu or to the primary's SU; state 9 unbinds, 2 moves sourceId to dataId. */
    private Object update(JsonNode request) {
        String scope = scope(request.path("dimension"));
        Map<String, String> bound = bound(scope);
        String appendTo = request.path("appendToSu").asText("");
        String su = appendTo.isEmpty() ? bound.get(key(request.path("primary"), "glsType", "glsClass", "dataId")) : appendTo;
        if (null == su || !sus.get(suType(scope)).contains(su)) {
            throw new ServiceException(NOT_FOUND, "primary %s is not bound in %s and no SU of it is named", request.path("primary"), scope);
        }
        for (JsonNode element : request.path("elements")) {
            String key = key(element, "glsType", "glsClass", "dataId");
            switch (element.path("state").asInt()) {
                case Constants.GlsUpdateElementDelState -> bound.remove(key);
                case Constants.GlsUpdateElementUpdState -> {
                    bound.remove(key(element, "glsType", "sourceClass", "sourceId"));
                    bound.put(key, su);
                }
                default -> bound.put(key, su);
            }
        }
        return primarySu(suType(scope), su, "suType", "suId");
    }

    /** GlsSuList: the SU catalogue of each suType asked for, by suType or by topic; unknown ones are left out. */
    private Object suList(JsonNode request) {
        ArrayNode found = JSON.createArrayNode();
        for (JsonNode wrapper : request.path("suTypes")) {
            String suType = suType(wrapper);
            if (sus.containsKey(suType)) {
                ObjectNode entry = found.addObject();
                entry.set("topic", wrapper.has("topic") ? wrapper.get("topic") : JSON.createObjectNode());
                entry.put("suType", suType).set("suList", JSON.valueToTree(sus.get(suType)));
            }
        }
        ObjectNode reply = JSON.createObjectNode();
        reply.set("dimension", request.path("dimension"));
        reply.set("suTypes", found);
        return reply;
    }

    /** /v1/gls/lookup: {dimesion, element} -> {code, prmDcn}, code NOT_FOUND when the element is not bound. */
    private Object lookup(JsonNode request) {
        String scope = scope(request.path("dimesion"));
        String su = bound(scope).get(key(request.path("element"), "elementType", "elementClass", "elementId"));
        ObjectNode data = JSON.createObjectNode().put("code", null == su ? GlsConstant.NOT_FOUND : GlsConstant.SUCCESSFUL);
        data.set("prmDcn", null == su ? null : primarySu(suType(scope), su, "dcnType", "dcnId"));
        return data;
    }

    /** /v1/gls/lookups: {dimesion, elements} -> {prmDcns}, the SUs of the bound elements in their order. */
    private Object lookups(JsonNode request) {
        String scope = scope(request.path("dimesion"));
        ArrayNode found = JSON.createArrayNode();
        for (JsonNode element : request.path("elements")) {
            String su = bound(scope).get(key(element, "elementType", "elementClass", "elementId"));
            if (null != su) {
                found.add(primarySu(suType(scope), su, "dcnType", "dcnId"));
            }
        }
        return JSON.createObjectNode().set("prmDcns", found);
    }

    /** /v1/gls/looklist: an element -> the SUs it is bound to in every scope. */
    private Object lookList(JsonNode element) {
        String key = key(element, "elementType", "elementClass", "elementId");
        ArrayNode found = JSON.createArrayNode();
        relations.forEach((scope, bound) -> {
            if (bound.containsKey(key)) {
                found.add(primarySu(suType(scope), bound.get(key), "dcnType", "dcnId"));
            }
        });
        return found;
    }

    private String scope(JsonNode dimension) {
        String suType = suType(dimension);
        if (!sus.containsKey(suType)) {
            throw new ServiceException(PARAM_NULL, "no SUs for the suType or topic of %s", dimension);
        }
        return String.join("|", dimension.path("tenant").asText(""), dimension.path("workspace").asText(""),
                dimension.path("environment").asText(""), suType);
    }

    /** suType (kit) or dcnType (lookups) if given, else the suType of the topic. */
    private String suType(JsonNode node) {
        for (String name : new String[]{"suType", "dcnType"}) {
            if (!node.path(name).asText("").isEmpty()) {
                return node.path(name).asText();
            }
        }
        return topics.get(node.path("topic").path("topicId").asText(""));
    }

    private static String suType(String scope) {
        return scope.substring(scope.lastIndexOf('|') + 1);
    }

    private Map<String, String> bound(String scope) {
        return relations.computeIfAbsent(scope, s -> new ConcurrentHashMap<>());
    }

    private static String key(JsonNode data, String type, String clazz, String id) {
        String typeText = data.path(type).asText("");
        String classText = data.path(clazz).asText("");
        return typeText + "|" + (classText.isEmpty() ? typeText : classText) + "|" + data.path(id).asText("");
    }

    private static ObjectNode primarySu(String suType, String su, String typeName, String idName) {
        return JSON.createObjectNode().put(typeName, suType).put(idName, su);
    }

    /** An event answered in the kit's envelope; the reply is the request message with a new body. */
    private static Function<Message, Message> event(Function<JsonNode, Object> operation) {
        return message -> {
            ObjectNode reply = JSON.createObjectNode();
            try {
                reply.set("response", JSON.valueToTree(operation.apply(JSON.readTree(message.getBody()))));
                reply.put("errorCode", "0").put("errorMsg", "");
            } catch (Exception e) {
                reply.put("errorCode", e instanceof ServiceException s ? s.getErrorCode() : String.valueOf(GlsConstant.SYS_ERR))
                        .put("errorMsg", e.getMessage());
            }
            message.setBody(reply.toString().getBytes(StandardCharsets.UTF_8));
            return message;
        };
    }

    /** A /v1/gls/* path answered in the {code, data} envelope. */
    private static UnaryOperator<byte[]> path(Function<JsonNode, Object> operation) {
        return body -> {
            ObjectNode reply = JSON.createObjectNode();
            try {
                reply.set("data", JSON.valueToTree(operation.apply(JSON.readTree(body))));
                reply.put("code", GlsConstant.SUCCESSFUL);
            } catch (Exception e) {
                reply.put("code", e instanceof ServiceException s ? Integer.parseInt(s.getErrorCode()) : GlsConstant.SYS_ERR);
            }
            return reply.toString().getBytes(StandardCharsets.UTF_8);
        };
    }
}
