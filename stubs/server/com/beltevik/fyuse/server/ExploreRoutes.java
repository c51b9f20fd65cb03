package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the server stand-in: explore. The user search over the accounts the server holds.
 */
class ExploreRoutes {

    static void register(final StubServer server) {
        // Users whose username or display name holds the query (any case). For a comment's
        // @-mention ("commentedon" names the fyuse), an empty query gives those who commented on it.
        server.route("GET", "/api/1.1/user/search", request -> {
            String query = lower(request.param("query"));
            JSONArray entries = new JSONArray();
            synchronized (server.data) {
                Set<String> commenters = new HashSet<>();
                for (Fyuse f : server.data.fyuses) {
                    if (f.id.equals(request.param("commentedon"))) {
                        for (JSONObject comment : f.comments) {
                            commenters.add(comment.getString("username"));
                        }
                    }
                }
                for (JSONObject account : server.data.accounts.values()) {
                    if (query.isEmpty() ? commenters.contains(account.getString("username"))
                            : (lower(account.optString("username")).contains(query)
                            || lower(account.optString("display")).contains(query))) {
                        entries.put(new JSONObject().put("username", account.getString("username"))
                                .put("display", account.optString("display")).put("thumb", account.optString("thumb")));
                    }
                }
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1).put("entries", entries));
        });
    }

    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
