/*
 * Example handler: the annotations register it, and its router method maps a "hello" event or a
 * POST to /v1/hello onto a greeting.
 */
package com.alreren.eventkit.example;

import com.alreren.eventkit.kit.annotation.EventHandler;
import com.alreren.eventkit.kit.annotation.Router;
import com.alreren.eventkit.kit.handler.BaseHandler;

import java.util.Map;

@EventHandler
public class GreetingHandler extends BaseHandler {

    @Router(eventID = "hello", handlePost = "/v1/hello")
    public Map<String, String> hello(Map<String, String> request) {
        // A request with no "name" key still gets an answer, "hello null", because string
        // concatenation turns the null into text.
        return Map.of("greeting", "hello " + request.get("name"));
    }
}
