package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Part of the server stand-in: the feeds (main, hashtag, user, category or gallery, one fyuse),
 * made from the fyuses the server holds; their thumbnails; subscriptions to hashtags and
 * galleries.
 */
class FeedRoutes {

    static void register(final StubServer server) {
        // The main feed, or with "query" a hashtag's feed.
        server.route("GET", "/api/1.4/data", request -> {
            final String tag = request.param("query");
            return page(server, request, f -> tag == null || f.hashtags().contains(tag.toLowerCase()));
        });

        // A user's fyuses.
        server.routePrefix("GET", "/api/1.4/data/user/", request -> {
            final String user = lastPart(request, "/api/1.4/data/user/");
            return page(server, request, f -> f.username.equals(user));
        });

        // The fyuses of a category or gallery.
        server.routePrefix("GET", "/api/1.4/data/category/", request -> {
            final String uid = lastPart(request, "/api/1.4/data/category/");
            return page(server, request, f -> f.categories.contains(uid));
        });

        // One fyuse: the entry itself, not a list.
        server.routePrefix("GET", "/api/1.4/data/details/", request -> {
            String id = lastPart(request, "/api/1.4/data/details/");
            String viewer = viewer(server, request);
            synchronized (server.data) {
                for (Fyuse f : server.data.fyuses) {
                    if (f.id.equals(id) && visible(f, viewer)) {
                        return StubServer.Reply.json(entry(server, f));
                    }
                }
            }
            return StubServer.Reply.error(404, "no such fyuse: " + id);
        });

        // Whether the signed-in user subscribed to a hashtag or gallery: s is 1 or 0.
        server.route("GET", "/api/1.4/channels/check", request -> {
            String viewer = viewer(server, request);
            String uid = request.param("uid");
            synchronized (server.data) {
                Set<String> channels = server.data.subscriptions.get(viewer);
                boolean subscribed = viewer != null && channels != null && channels.contains(uid);
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("s", subscribed ? 1 : 0));
            }
        });

        // Subscribes to the channel uid, or unsubscribes when already subscribed.
        server.route("POST", "/api/1.4/channels/set", request -> {
            String viewer = viewer(server, request);
            String uid = request.param("uid");
            if (viewer == null || uid == null) {
                return StubServer.Reply.error(401, "sign in and give uid");
            }
            synchronized (server.data) {
                Set<String> channels = server.data.subscriptions.get(viewer);
                if (channels == null) {
                    channels = new HashSet<>();
                    server.data.subscriptions.put(viewer, channels);
                }
                boolean subscribed = channels.add(uid);
                if (!subscribed) {
                    channels.remove(uid);
                }
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("s", subscribed ? 1 : 0));
            }
        });

        // A fyuse's files under its path: thumb.jpg, the slices fyuse_h264_<n>.mp4, the
        // low-resolution slice <pw>x<ph>base.mp4, and magic (the "fy" object).
        server.routePrefix("GET", "/media/", request -> {
            String[] parts = request.path.substring("/media/".length()).split("/");
            synchronized (server.data) {
                for (Fyuse f : server.data.fyuses) {
                    if (parts.length == 2 && f.id.equals(parts[0]) && parts[1].equals("thumb.jpg") && f.thumb != null) {
                        return new StubServer.Reply(200, "image/jpeg", f.thumb);
                    }
                    if (parts.length == 2 && f.id.equals(parts[0])) {
                        f.requests.add(parts[1]);
                        byte[] file = f.file(parts[1]);
                        if (file != null) {
                            return new StubServer.Reply(200, parts[1].equals("magic") ? "application/json" : "video/mp4", file);
                        }
                    }
                }
            }
            return StubServer.Reply.error(404, "no such file: " + request.path);
        });
    }

    /**
     * A page of the fyuses that pass the filter and that the viewer may see, newest first: those
     * older than "before" if given, else from "offset"; at most "length".
     */
    static StubServer.Reply page(StubServer server, StubServer.Request request, Predicate<Fyuse> filter) throws Exception {
        String viewer = viewer(server, request);
        int offset = intParam(request, "offset", 0);
        int length = intParam(request, "length", 12);
        String before = request.param("before");
        boolean noFeatured = "1".equals(request.param("nofeat"));
        boolean withReported = "1".equals(request.param("rep"));
        JSONArray page = new JSONArray();
        synchronized (server.data) {
            List<Fyuse> list = new ArrayList<>();
            for (Fyuse f : server.data.fyuses) {
                if (filter.test(f) && visible(f, viewer) && !(noFeatured && f.featured) && (withReported || !f.reported)
                        && (before == null || f.date < Long.parseLong(before))) {
                    list.add(f);
                }
            }
            int from = before == null ? offset : 0;
            for (int i = from; i < list.size() && i < from + length; i++) {
                page.put(entry(server, list.get(i)));
            }
        }
        return StubServer.Reply.json(new JSONObject().put("entries", page));
    }

    /**
     * The entry, with the owner's display name and picture from the account.
     */
    static JSONObject entry(StubServer server, Fyuse f) throws Exception {
        JSONObject account = server.data.accountOf(f.username);
        return f.entry(account == null ? f.username : account.optString("display", f.username),
                account == null ? "" : account.optString("thumb", ""));
    }

    /**
     * A private fyuse only to its owner.
     */
    static boolean visible(Fyuse f, String viewer) {
        return !f.isPrivate || f.username.equals(viewer);
    }

    /**
     * The signed-in user that the access token names, or null.
     */
    static String viewer(StubServer server, StubServer.Request request) {
        JSONObject account = server.data.accountOfToken(request.param("access_token"));
        return account == null ? null : account.optString("username", null);
    }

    static String lastPart(StubServer.Request request, String prefix) throws Exception {
        return URLDecoder.decode(request.path.substring(prefix.length()), "UTF-8");
    }

    static int intParam(StubServer.Request request, String name, int fallback) {
        String value = request.param(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }
}
