package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the server stand-in: the analytics server (events sent to "/i") and the log server
 * (archives PUT to "/api/hw/1.0/logs/" and ".../logs/crash/"). Both keep what they receive.
 */
class AnalyticsRoutes {

    static void register(final StubServer server) {
        // Analytics write path: form fields app_key, device_id and events (a JSON array).
        server.route("POST", "/i", request -> {
            String deviceId = request.param("device_id");
            String events = request.param("events");
            if (request.param("app_key") == null || deviceId == null || events == null) {
                return StubServer.Reply.error(400, "app_key, device_id and events are required");
            }
            JSONArray list = new JSONArray(events);
            synchronized (server.data) {
                for (int i = 0; i < list.length(); i++) {
                    server.data.analyticsEvents.add(list.getJSONObject(i).put("device_id", deviceId));
                }
            }
            return StubServer.Reply.json(new JSONObject().put("result", "Success"));
        });

        // Log archives and tilt dumps: the body is the file; success counts what was stored.
        StubServer.Handler upload = request -> {
            if (request.body == null || request.body.length == 0) {
                return StubServer.Reply.json(new JSONObject().put("success", 0));
            }
            synchronized (server.data) {
                server.data.logUploads.add(request);
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1));
        };
        server.route("PUT", "/api/hw/1.0/logs", upload);
        server.route("PUT", "/api/hw/1.0/logs/crash", upload);
    }
}
