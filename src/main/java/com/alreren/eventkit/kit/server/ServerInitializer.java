/*
 * Starts the embedded Jetty servers once Spring reports the application ready, by which point
 * beans have passed through RouterRegistrar and the event registry is filled. The mesh server on
 * the callback port starts first, unconditionally. The HTTP server on the main port starts only if
 * some registered handler declares an HTTP verb with a URL. Route building resolves ${...} URLs
 * from the service config, allows one verb per handler and one handler per URL, then publishes the
 * routes to URLServiceMapping before the HTTP server listens.
 */
package com.alreren.eventkit.kit.server;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.common.tuples.Tuple3;
import com.alreren.eventkit.common.tuples.Tuple4;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.enums.HttpMethod;
import com.alreren.eventkit.kit.server.handler.HttpHandler;
import com.alreren.eventkit.kit.server.handler.MeshHandler;
import com.alreren.eventkit.kit.server.mapping.EventServiceMapping;
import com.alreren.eventkit.kit.server.mapping.URLServiceMapping;
import com.alreren.eventkit.kit.transaction.handler.CallbackHandler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.util.StringUtils;

/**
 * @description: 完成与HTTP/JettyServer的整合
 */


public class ServerInitializer implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger logger = LoggerFactory.getLogger(ServerInitializer.class);

    /**
     * Provides both listening ports and resolves placeholder URLs.
     */
    private final ServiceConfigsProperties config;
    private final MeshHandler jettyMeshHandler;
    private final HttpHandler jettyHttpHandler;

    public ServerInitializer(final ServiceConfigsProperties serviceConfigsProperties,
                             final MeshHandler jettyMeshHandler,
                             final HttpHandler jettyHttpHandler) {
        this.config = serviceConfigsProperties;
        this.jettyMeshHandler = jettyMeshHandler;
        this.jettyHttpHandler = jettyHttpHandler;
    }

    /**
     * Any startup failure is rethrown as ServiceException carrying the original exception text; if
     * the HTTP step fails, the mesh server started just before is not stopped here.
     */
    @Override
    public void onApplicationEvent(final ApplicationReadyEvent event) {
        try {
            // 启动JettyServer的Mesh与Http
            startMeshHandler();
            startHttpHandler();
            logger.info("successfully to start handler...");
        } catch (Exception e) {
            throw new ServiceException("start handler fail, error:" + e);
        }
    }

    // 启动Jetty服务
    private void startMeshHandler() throws Exception {

        Server server = new Server(config.getCallbackPort());
        server.setHandler(jettyMeshHandler);
        server.start();

        logger.info("start mesh handler, listen addr=0.0.0.0:{}", config.getCallbackPort());
    }

    private void startHttpHandler() throws Exception {

        // Keyed by URL alone, so one URL cannot serve two handlers even with different verbs, e.g.
        // GET /orders and POST /orders clash.
        Map<String, Tuple4<Object, Method, Router, HttpMethod>> httpEndpointRouters = new HashMap<>();

        // Each entry pairs an event ID with the target object, method and Router annotation
        // registered during bean initialization.
        for (Map.Entry<String, Tuple3<Object, Method, Router>> entry : EventServiceMapping.getAllData().entrySet()) {

            Router router = entry.getValue().third;

            // Records whether this handler already claimed a verb; verbs are checked in the order
            // HEAD, POST, OPTIONS, PUT, PATCH, DELETE, GET, and a second non-blank verb throws.
            boolean isAlreadyExistsHttpMethod = false;
            Tuple3<Object, Method, Router> value = entry.getValue();

            // head请求映射
            if (StringUtils.hasText(router.handleHead())) {

                // HEAD, like OPTIONS, PUT, PATCH, DELETE and GET, is mapped with whatever the
                // placeholder resolves to; only POST checks the resolved URL for text.
                String headURL = getValFromConfigIfNecessary(router.handleHead());
                if (httpEndpointRouters.containsKey(headURL)) {
                    throw new ServiceException("duplicate handle head" + headURL);
                } else {
                    httpEndpointRouters.put(headURL, Tuple4.of(value.fst, value.snd, value.third, HttpMethod.HEAD));
                }
                isAlreadyExistsHttpMethod = true;
            }

            // post请求映射
            if (StringUtils.hasText(router.handlePost())) {
                if (isAlreadyExistsHttpMethod) {
                    throw new ServiceException("cannot accept multiple http method in one router");
                }

                String postURL = getValFromConfigIfNecessary(router.handlePost());
                // A POST URL resolving to blank is tolerated only for methods declared in
                // CallbackHandler: they get no HTTP route and leave the flag unset, so another
                // verb on the same Router would still be accepted.
                if (!StringUtils.hasText(postURL)) {
                    if (!value.snd.getDeclaringClass().equals(CallbackHandler.class)) {
                        throw new ServiceException("this router post url cannot find config");
                    }
                } else {
                    if (httpEndpointRouters.containsKey(postURL)) {
                        throw new ServiceException("Duplicate handle post" + postURL);
                    }
                    httpEndpointRouters.put(postURL, Tuple4.of(value.fst, value.snd, value.third, HttpMethod.POST));
                    isAlreadyExistsHttpMethod = true;
                }
            }

            // options请求映射
            if (StringUtils.hasText(router.handleOptions())) {

                if (isAlreadyExistsHttpMethod) {
                    throw new ServiceException("cannot accept multiple http method in one router");
                }

                String optionURL = getValFromConfigIfNecessary(router.handleOptions());
                if (httpEndpointRouters.containsKey(optionURL)) {
                    throw new ServiceException("duplicate handle options:" + optionURL);
                }
                httpEndpointRouters.put(optionURL, Tuple4.of(value.fst, value.snd, value.third, HttpMethod.OPTIONS));
                isAlreadyExistsHttpMethod = true;
            }

            // put请求映射
            if (StringUtils.hasText(router.handlePut())) {

                if (isAlreadyExistsHttpMethod) {
                    throw new ServiceException("cannot accept multiple http method in one router");
                }

                String putURL = getValFromConfigIfNecessary(router.handlePut());
                if (httpEndpointRouters.containsKey(putURL)) {
                    throw new ServiceException("duplicate handle put" + putURL);
                }
                httpEndpointRouters.put(putURL, Tuple4.of(value.fst, value.snd, value.third, HttpMethod.PUT));
                isAlreadyExistsHttpMethod = true;
            }

            // patch请求映射
            if (StringUtils.hasText(router.handlePatch())) {
                if (isAlreadyExistsHttpMethod) {
                    throw new ServiceException("cannot accept multiple http method in one router");
                }

                String patchURL = getValFromConfigIfNecessary(router.handlePatch());
                if (httpEndpointRouters.containsKey(patchURL)) {
                    throw new ServiceException("duplicate handle patch:" + patchURL);
                }
                httpEndpointRouters.put(patchURL, Tuple4.of(value.fst, value.snd, value.third, HttpMethod.PATCH));
                isAlreadyExistsHttpMethod = true;
            }

            // delete请求映射
            if (StringUtils.hasText(router.handleDelete())) {
                if (isAlreadyExistsHttpMethod) {
                    throw new ServiceException("cannot accept multiple http method in one router");
                }

                String deleteURL = getValFromConfigIfNecessary(router.handleDelete());
                if (httpEndpointRouters.containsKey(deleteURL)) {
                    throw new ServiceException("duplicate handle delete:" + deleteURL);
                }
                httpEndpointRouters.put(deleteURL, Tuple4.of(value.fst, value.snd, value.third, HttpMethod.DELETE));
                isAlreadyExistsHttpMethod = true;
            }

            // Get请求映射
            if (StringUtils.hasText(router.handleGet())) {
                if (isAlreadyExistsHttpMethod) {
                    throw new ServiceException("cannot accept multiple http method in one router");
                }

                String getURL = getValFromConfigIfNecessary(router.handleGet());
                if (httpEndpointRouters.containsKey(getURL)) {
                    throw new ServiceException("duplicate handle get:" + getURL);
                }

                // GET is checked last, so the flag needs no update here.
                httpEndpointRouters.put(getURL, Tuple4.of(value.fst, value.snd, value.third, HttpMethod.GET));
            }
        }


        // With no HTTP routes the main port is never opened.
        if (httpEndpointRouters.size() > 0) {
            logger.info("configured for endpoint. => address: 0.0.0.0 => port:{}", config.getPort());
            for (Map.Entry<String, Tuple4<Object, Method, Router, HttpMethod>> endpoint : httpEndpointRouters.entrySet()) {
                logger.info("*                         => {} {}", endpoint.getValue().fourth, endpoint.getKey());
                // Every route is in URLServiceMapping before start() opens the port, so no request
                // can arrive ahead of its route.
                URLServiceMapping.add(endpoint.getKey(), endpoint.getValue());
            }

            Server server = new Server(config.getPort());
            server.setHandler(jettyHttpHandler);
            server.start();
        }
    }

    /**
     * Same placeholder rule as in RouterRegistrar: after trimming, a value starting with $ has all
     * {, } and $ removed and the rest is used as a config key, e.g. "${api.url}" reads
     * config.getString("api.url"); a value without a leading $, or one leaving an empty key, is
     * returned trimmed.
     */
    private String getValFromConfigIfNecessary(String val) {
        val = val.trim();
        if (val.startsWith("$")) {
            String key = val.replaceAll("\\{|}", "")
                    .replaceAll(Matcher.quoteReplacement("$"), "");
            if (StringUtils.hasLength(key)) {
                return config.getString(key);
            }
        }
        return val;
    }
}
