package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the server stand-in: the feed.
 */
class FeedRoutes {

    static void register(final StubServer server) {
        // A page of the feed: entries newest first, from offset, at most length of them.
        server.route("GET", "/api/1.4/data", request -> {
            int offset = intParam(request, "offset", 0);
            int length = intParam(request, "length", 12);
            JSONArray page = new JSONArray();
            synchronized (server.data) {
                for (int i = offset; i < server.data.entries.size() && i < offset + length; i++) {
                    page.put(server.data.entries.get(i));
                }
            }
            return StubServer.Reply.json(new JSONObject().put("entries", page));
        });
    }

    static int intParam(StubServer.Request request, String name, int fallback) {
        String value = request.param(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }
}
