package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Part of the server stand-in: the Activity tab's notifications ("/api/1.4/user/activity"), the
 * ones Data.addActivity recorded for the signed-in user (what other users did: a like, a comment,
 * a follow, a message...).
 */
class ActivityRoutes {

    /** The notifications of one page; a shorter page tells the app it has them all. */
    private static final int PAGE = 10;

    static void register(final StubServer server) {
        // A page of the user's notifications older than "before", newest first. Each is answered
        // as it was and counts as seen from then on.
        server.route("GET", "/api/1.4/user/activity", request -> {
            JSONObject user = server.data.accountOfToken(request.param("access_token"));
            if (user == null) {
                return StubServer.Reply.json(new JSONObject().put("success", 0).put("error", "Not signed in"));
            }
            long before = MessagingRoutes.before(request);
            JSONArray page = new JSONArray();
            synchronized (server.data) {
                List<JSONObject> list = server.data.activities.get(user.getString("username"));
                if (list != null) {
                    for (JSONObject entry : list) {
                        if (entry.getInt("b") < before && page.length() < PAGE) {
                            page.put(new JSONObject(entry.toString()));
                            entry.put("d", 1);
                        }
                    }
                }
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1).put("entries", page));
        });
    }
}
