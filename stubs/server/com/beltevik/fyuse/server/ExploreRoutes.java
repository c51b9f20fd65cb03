package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the server stand-in: explore. The channels list (the hashtags of the fyuses the server
 * holds, most used first, with their counts and newest thumbnail, then its public galleries; and
 * the carousel the server holds), the user and hashtag searches, and the explore web page (the
 * newest fyuses, or the users with the most fyuses) whose links are the app's own /v/ and /u/
 * links.
 */
class ExploreRoutes {

    static void register(final StubServer server) {
        StubServer.Handler channels = request -> {
            int offset = FeedRoutes.intParam(request, "offset", 0);
            int length = FeedRoutes.intParam(request, "length", 24);
            JSONArray entries = new JSONArray();
            JSONArray carousel = new JSONArray();
            synchronized (server.data) {
                List<Map.Entry<String, List<Fyuse>>> tags = new ArrayList<>(hashtags(server, request).entrySet());
                tags.sort((a, b) -> b.getValue().size() - a.getValue().size());
                List<JSONObject> listed = new ArrayList<>();
                for (Map.Entry<String, List<Fyuse>> tag : tags) {
                    listed.add(new JSONObject().put("i", "#" + tag.getKey()).put("t", "#" + tag.getKey())
                            .put("f", tag.getValue().size()).put("g", tag.getValue().get(0).path() + "thumb.jpg")
                            .put("s", 1).put("j", 0));
                }
                for (JSONObject gallery : server.data.galleries.values()) {
                    if (gallery.getBoolean("public")) {
                        listed.add(ProfileRoutes.galleryEntry(server.data, gallery, FeedRoutes.viewer(server, request)).put("j", 1));
                    }
                }
                for (int i = offset; i < listed.size() && i < offset + length; i++) {
                    entries.put(listed.get(i));
                }
                for (JSONObject card : server.data.carousel) {
                    carousel.put(card);
                }
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1).put("entries", entries).put("carousel", carousel));
        };
        server.route("GET", "/api/1.4/channels/getlist", channels);
        server.route("GET", "/api/1.2/channels/getlist", channels);

        // Users whose username or display name holds the query (any case): those with an account,
        // and the owners of the fyuses the server holds. For a comment's @-mention ("commentedon"
        // names the fyuse), an empty query gives those who commented on it.
        server.route("GET", "/api/1.1/user/search", request -> {
            String query = lower(request.param("query"));
            Map<String, JSONObject> users = new LinkedHashMap<>();
            synchronized (server.data) {
                for (JSONObject account : server.data.accounts.values()) {
                    users.put(account.getString("username"), new JSONObject().put("username", account.getString("username"))
                            .put("display", account.optString("display")).put("thumb", account.optString("thumb")));
                }
                for (Fyuse f : server.data.fyuses) {
                    if (!users.containsKey(f.username)) {
                        users.put(f.username, new JSONObject().put("username", f.username).put("display", f.username).put("thumb", ""));
                    }
                }
            }
            Set<String> commenters = new HashSet<>();
            synchronized (server.data) {
                for (Fyuse f : server.data.fyuses) {
                    if (f.id.equals(request.param("commentedon"))) {
                        for (JSONObject comment : f.comments) {
                            commenters.add(comment.getString("username"));
                        }
                    }
                }
            }
            JSONArray entries = new JSONArray();
            for (JSONObject user : users.values()) {
                if (query.isEmpty() ? commenters.contains(user.getString("username"))
                        : (lower(user.getString("username")).contains(query)
                        || lower(user.getString("display")).contains(query))) {
                    entries.put(user);
                }
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1).put("entries", entries));
        });

        // Hashtags that hold the query, most used first.
        server.route("GET", "/api/1.1/data/trending/search", request -> {
            String query = lower(request.param("query")).replace("#", "");
            JSONArray tags = new JSONArray();
            synchronized (server.data) {
                List<Map.Entry<String, List<Fyuse>>> all = new ArrayList<>(hashtags(server, request).entrySet());
                all.sort((a, b) -> b.getValue().size() - a.getValue().size());
                for (Map.Entry<String, List<Fyuse>> tag : all) {
                    if (!query.isEmpty() && tag.getKey().contains(query)) {
                        tags.put(tag.getKey());
                    }
                }
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1).put("tags", tags));
        });

        // The explore page: with type=recent the newest fyuses, else the users with the most
        // fyuses, each with their newest. Every link is an app link: /v/<fyuse>, /u/<user>.
        server.route("GET", "/api/explore_noscroll.html", request -> {
            String viewer = FeedRoutes.viewer(server, request);
            StringBuilder html = new StringBuilder("<html><body>");
            synchronized (server.data) {
                if ("recent".equals(request.param("type"))) {
                    for (Fyuse f : server.data.fyuses) {
                        if (FeedRoutes.visible(f, viewer)) {
                            card(html, f);
                        }
                    }
                } else {
                    Map<String, List<Fyuse>> byUser = new LinkedHashMap<>();
                    for (Fyuse f : server.data.fyuses) {
                        if (FeedRoutes.visible(f, viewer)) {
                            byUser.computeIfAbsent(f.username, u -> new ArrayList<>()).add(f);
                        }
                    }
                    List<List<Fyuse>> users = new ArrayList<>(byUser.values());
                    users.sort((a, b) -> b.size() - a.size());
                    for (List<Fyuse> fyuses : users) {
                        card(html, fyuses.get(0));
                    }
                }
            }
            html.append("</body></html>");
            return new StubServer.Reply(200, "text/html", html.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** A fyuse on the explore page: its thumbnail linking to it, its owner linking to the profile. */
    private static void card(StringBuilder html, Fyuse f) {
        html.append("<div><a href=\"https://www.app-host.example/v/").append(f.id).append("\"><img src=\"")
                .append(f.path()).append("thumb.jpg\"></a><a href=\"https://www.app-host.example/u/")
                .append(f.username).append("\">").append(f.username).append("</a></div>");
    }

    /** The hashtags of the fyuses the viewer may see, each with its fyuses, newest first. */
    private static Map<String, List<Fyuse>> hashtags(StubServer server, StubServer.Request request) {
        String viewer = FeedRoutes.viewer(server, request);
        Map<String, List<Fyuse>> tags = new LinkedHashMap<>();
        for (Fyuse f : server.data.fyuses) {
            if (FeedRoutes.visible(f, viewer)) {
                for (String tag : f.hashtags()) {
                    tags.computeIfAbsent(tag, t -> new ArrayList<>()).add(f);
                }
            }
        }
        return tags;
    }

    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
