package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the server stand-in: the comments of the fyuses the server holds
 * ("/api/1.1/data/comment/..."): list, post, delete one's own, delete any on one's own fyuse.
 * Posting and deleting need a signed-in user (the access_token's session). A fyuse's comment
 * count in its feed entry is the number of its comments.
 */
class CommentRoutes {

    private static final Pattern MENTION = Pattern.compile("@\\[([^\\]~]+)~[^\\]]*\\]\\]");

    static void register(final StubServer server) {
        // A page of a fyuse's comments, newest first: from "offset", at most "length".
        server.routePrefix("GET", "/api/1.1/data/comment/get/", request -> {
            String id = FeedRoutes.lastPart(request, "/api/1.1/data/comment/get/");
            int offset = FeedRoutes.intParam(request, "offset", 0);
            int length = FeedRoutes.intParam(request, "length", 16);
            JSONObject account = user(server, request);
            synchronized (server.data) {
                Fyuse fyuse = fyuse(server, id, account);
                if (fyuse == null) {
                    return StubServer.Reply.error(404, "no such fyuse: " + id);
                }
                JSONArray entries = new JSONArray();
                for (int i = offset; i < fyuse.comments.size() && i < offset + length; i++) {
                    entries.put(fyuse.comments.get(i));
                }
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("entries", entries));
            }
        });

        // A new comment by the signed-in user; "content" comes URL-encoded once more by the app.
        server.routePrefix("POST", "/api/1.1/data/comment/post/", request -> {
            String id = FeedRoutes.lastPart(request, "/api/1.1/data/comment/post/");
            JSONObject account = user(server, request);
            if (account == null) {
                return refused("Not signed in");
            }
            String content = request.param("content") == null ? "" : URLDecoder.decode(request.param("content"), "UTF-8");
            if (content.trim().isEmpty()) {
                return refused("The comment is empty");
            }
            synchronized (server.data) {
                Fyuse fyuse = fyuse(server, id, account);
                if (fyuse == null) {
                    return refused("No such fyuse");
                }
                String username = account.getString("username");
                fyuse.comments.add(0, new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("content", content).put("date", server.data.nextDate())
                        .put("username", username).put("display", account.optString("display"))
                        .put("thumb", account.optString("thumb")));
                // The owner hears of the comment, and each user it mentions ("@[username~display]]").
                server.data.addActivity(fyuse.username, 1, username, content, fyuse.path(), fyuse.id);
                Matcher mention = MENTION.matcher(content);
                while (mention.find()) {
                    server.data.addActivity(mention.group(1), 3, username, content, fyuse.path(), fyuse.id);
                }
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1));
        });

        // The signed-in user deletes a comment of their own.
        server.route("POST", "/api/1.1/data/comment/delete", request -> delete(server, request, false));

        // The signed-in user deletes someone's comment on a fyuse of their own.
        server.route("POST", "/api/1.1/data/comment/deleteforced", request -> delete(server, request, true));
    }

    private static StubServer.Reply delete(StubServer server, StubServer.Request request, boolean forced) throws Exception {
        JSONObject account = user(server, request);
        if (account == null) {
            return refused("Not signed in");
        }
        String username = account.getString("username");
        String uid = request.param("uid");
        synchronized (server.data) {
            for (Fyuse f : server.data.fyuses) {
                for (JSONObject c : f.comments) {
                    if (c.getString("id").equals(uid)) {
                        String owner = forced ? f.username : c.getString("username");
                        if (!owner.equals(username)) {
                            return refused(forced ? "Not your fyuse" : "Not your comment");
                        }
                        f.comments.remove(c);
                        return StubServer.Reply.json(new JSONObject().put("success", 1));
                    }
                }
            }
        }
        return refused("No such comment");
    }

    /** The fyuse with this id that the user (null: nobody signed in) may see, or null. */
    private static Fyuse fyuse(StubServer server, String id, JSONObject account) throws Exception {
        String viewer = account == null ? null : account.getString("username");
        for (Fyuse f : server.data.fyuses) {
            if (f.id.equals(id) && FeedRoutes.visible(f, viewer)) {
                return f;
            }
        }
        return null;
    }

    private static JSONObject user(StubServer server, StubServer.Request request) {
        return server.data.accountOfToken(request.param("access_token"));
    }

    private static StubServer.Reply refused(String reason) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("success", 0).put("error", reason));
    }
}
