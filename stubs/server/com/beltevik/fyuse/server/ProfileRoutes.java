package com.beltevik.fyuse.server;

import com.beltevik.fyuse.feed.RestApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the server stand-in: profiles (details, follow, followers and following lists, access
 * to private fyuses, block) and galleries (a user's list, one gallery's info, make, edit and
 * remove, cover pictures). The users are the accounts of {@link AuthRoutes}; the signed-in user
 * is the one whose session the access token names. A gallery's fyuses are those whose categories
 * hold its uid.
 */
class ProfileRoutes {

    private static final String KEY = RestApi.keyForWeb2(null);

    static void register(final StubServer server) {
        // A user's profile, as the signed-in user sees it.
        server.route("GET", "/api/1.4/user/profile", request -> {
            synchronized (server.data) {
                String viewer = FeedRoutes.viewer(server, request);
                JSONObject account = server.data.accountOf(request.param("user"));
                if (account == null) {
                    return refused("No such user");
                }
                String user = account.getString("username");
                return StubServer.Reply.json(new JSONObject().put("success", 1)
                        .put("display", account.optString("display"))
                        .put("description", account.optString("description"))
                        .put("avatar", account.optString("thumb"))
                        .put("followers", followers(server.data, user).size())
                        .put("following", set(server.data.follows, user).size())
                        .put("posts", posts(server.data, user, viewer))
                        .put("verified", account.optInt("verified"))
                        .put("b", flag(set(server.data.blocks, viewer).contains(user)))
                        .put("is_follower", flag(set(server.data.follows, user).contains(viewer)))
                        .put("wer_following", flag(set(server.data.follows, viewer).contains(user)))
                        .put("theyr_privileged", flag(set(server.data.privileged, viewer).contains(user))));
            }
        });

        // The followers (followers=1) or the followed users (following=1) of "user", or of the
        // signed-in user: a page from "offset" of at most "length".
        server.route("GET", "/api/1.1/user/subscription", request -> {
            synchronized (server.data) {
                String viewer = FeedRoutes.viewer(server, request);
                if (viewer == null) {
                    return StubServer.Reply.error(401, "sign in");
                }
                String user = request.param("user") == null ? viewer : request.param("user");
                List<String> users = "1".equals(request.param("followers"))
                        ? followers(server.data, user) : new ArrayList<>(set(server.data.follows, user));
                int offset = FeedRoutes.intParam(request, "offset", 0);
                int length = FeedRoutes.intParam(request, "length", 16);
                JSONArray entries = new JSONArray();
                for (int i = offset; i < users.size() && i < offset + length; i++) {
                    JSONObject account = server.data.accountOf(users.get(i));
                    entries.put(new JSONObject().put("username", users.get(i))
                            .put("display", account.optString("display"))
                            .put("thumb", account.optString("thumb"))
                            .put("description", account.optString("description"))
                            .put("v", account.optInt("verified"))
                            .put("fwing", flag(set(server.data.follows, viewer).contains(users.get(i))))
                            .put("fwer", flag(set(server.data.follows, users.get(i)).contains(viewer))));
                }
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("entries", entries));
            }
        });

        // Follows "user", or unfollows when already following.
        StubServer.Handler follow = request -> {
            synchronized (server.data) {
                String viewer = FeedRoutes.viewer(server, request);
                JSONObject account = server.data.accountOf(request.param("user"));
                if (viewer == null || account == null) {
                    return refused("Sign in and name a user");
                }
                String user = account.getString("username");
                if (user.equals(viewer) || set(server.data.blocks, user).contains(viewer)) {
                    return refused("You can't follow this user");
                }
                Set<String> followed = set(server.data.follows, viewer);
                boolean following = followed.add(user);
                if (following) {
                    server.data.addActivity(user, 5, viewer, null, null, null);
                } else {
                    followed.remove(user);
                }
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("following", flag(following)));
            }
        };
        server.route("POST", "/api/1.1/user/subscriptionforeign", follow);
        server.route("POST", "/api/1.3/user/subscriptionforeign", follow);

        // Gives the follower "user" access to the signed-in user's private fyuses, or takes it
        // back when given.
        server.route("GET", "/api/1.1/user/upgrade", request -> {
            synchronized (server.data) {
                String viewer = FeedRoutes.viewer(server, request);
                String user = request.param("user");
                if (viewer == null || !set(server.data.follows, user).contains(viewer)) {
                    return refused("Only a follower can be given access");
                }
                Set<String> given = set(server.data.privileged, viewer);
                boolean privileged = given.add(user);
                if (!privileged) {
                    given.remove(user);
                }
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("privileged", flag(privileged)));
            }
        });

        // Blocks "user" (block=1): neither follows the other any more, and the blocked user can't
        // follow again; or unblocks (block=0).
        server.route("POST", "/api/1.1/user/block", request -> {
            synchronized (server.data) {
                String viewer = FeedRoutes.viewer(server, request);
                JSONObject account = server.data.accountOf(request.param("user"));
                if (viewer == null || account == null) {
                    return refused("Sign in and name a user");
                }
                String user = account.getString("username");
                if ("1".equals(request.param("block"))) {
                    set(server.data.blocks, viewer).add(user);
                    set(server.data.follows, viewer).remove(user);
                    set(server.data.follows, user).remove(viewer);
                    set(server.data.privileged, viewer).remove(user);
                } else {
                    set(server.data.blocks, viewer).remove(user);
                }
                return StubServer.Reply.json(new JSONObject().put("success", 1));
            }
        });

        // The galleries of "user": all of them for their owner, the public ones for others.
        server.route("GET", "/api/1.4/data/profile", request -> {
            if (!KEY.equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            synchronized (server.data) {
                String viewer = FeedRoutes.viewer(server, request);
                JSONObject account = server.data.accountOf(request.param("user"));
                if (account == null) {
                    return refused("No such user");
                }
                String user = account.getString("username");
                int length = FeedRoutes.intParam(request, "length", 100);
                JSONArray entries = new JSONArray();
                for (JSONObject gallery : server.data.galleries.values()) {
                    if (gallery.getString("owner").equals(user) && (user.equals(viewer) || gallery.getBoolean("public"))
                            && entries.length() < length) {
                        entries.put(galleryEntry(server.data, gallery, viewer));
                    }
                }
                return StubServer.Reply.json(new JSONObject().put("success", 1)
                        .put("categories", entries.length()).put("entries", entries));
            }
        });

        // One gallery: its owner, cover, title and description.
        server.route("GET", "/api/1.4/data/category/info", request -> {
            synchronized (server.data) {
                JSONObject gallery = server.data.galleries.get(request.param("id"));
                String viewer = FeedRoutes.viewer(server, request);
                if (gallery == null || !(gallery.getBoolean("public") || gallery.getString("owner").equals(viewer))) {
                    return StubServer.Reply.error(404, "no such gallery");
                }
                JSONObject owner = server.data.accountOf(gallery.getString("owner"));
                JSONObject entry = galleryEntry(server.data, gallery, viewer);
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("entry", new JSONObject()
                        .put("t", entry.getString("t")).put("c", entry.getString("c")).put("g", entry.getString("g"))
                        .put("o", new JSONObject().put("f", owner.optString("display")).put("g", owner.optString("thumb")))));
            }
        });

        // Makes a gallery of the signed-in user, edits or removes one of theirs (form fields uid,
        // t title, c description, p public, cover a JPEG in base 64).
        for (final String action : new String[] { "make", "edit", "remove" }) {
            server.route("POST", "/api/1.4/data/category/" + action, request -> {
                if (!KEY.equals(request.param("key"))) {
                    return StubServer.Reply.error(403, "bad key");
                }
                synchronized (server.data) {
                    String viewer = FeedRoutes.viewer(server, request);
                    if (viewer == null) {
                        return refused("Sign in");
                    }
                    JSONObject gallery;
                    if (action.equals("make")) {
                        gallery = new JSONObject().put("uid", "g" + UUID.randomUUID().toString().substring(0, 8))
                                .put("owner", viewer).put("date", System.currentTimeMillis() / 1000);
                    } else {
                        gallery = server.data.galleries.get(request.param("uid"));
                        if (gallery == null || !gallery.getString("owner").equals(viewer)) {
                            return refused("Not your gallery");
                        }
                    }
                    if (action.equals("remove")) {
                        server.data.galleries.remove(gallery.getString("uid"));
                        server.data.galleryCovers.remove(gallery.getString("uid"));
                        return StubServer.Reply.json(new JSONObject().put("success", 1));
                    }
                    String title = request.param("t") == null ? "" : request.param("t").trim();
                    if (title.length() < 2) {
                        return refused("The name is too short");
                    }
                    gallery.put("title", title).put("description", request.param("c") == null ? "" : request.param("c"))
                            .put("public", "1".equals(request.param("p")));
                    if (request.param("cover") != null) {
                        server.data.galleryCovers.put(gallery.getString("uid"), Base64.getDecoder().decode(request.param("cover")));
                    }
                    server.data.galleries.put(gallery.getString("uid"), gallery);
                    return StubServer.Reply.json(new JSONObject().put("success", 1)
                            .put("entry", galleryEntry(server.data, gallery, viewer)));
                }
            });
        }

        // A gallery's cover picture: /gallery-covers/<uid>.jpg
        server.routePrefix("GET", "/gallery-covers/", request -> {
            String uid = request.path.substring("/gallery-covers/".length()).replaceAll("\\.jpg$", "");
            byte[] cover;
            synchronized (server.data) {
                cover = server.data.galleryCovers.get(uid);
            }
            return cover == null ? StubServer.Reply.error(404, "no cover: " + uid) : new StubServer.Reply(200, "image/jpeg", cover);
        });
    }

    /**
     * A gallery as the app's GalleryItem reads it: i uid, t title, g cover (its picture, else its
     * newest fyuse's thumbnail), d date, f number of fyuses, p public, c description, s 1 (a
     * gallery can be subscribed to).
     */
    static JSONObject galleryEntry(Data data, JSONObject gallery, String viewer) throws Exception {
        String uid = gallery.getString("uid");
        String cover = data.galleryCovers.containsKey(uid) ? "https://www.app.example/gallery-covers/" + uid + ".jpg" : "";
        int count = 0;
        for (Fyuse f : data.fyuses) {
            if (f.categories.contains(uid) && FeedRoutes.visible(f, viewer)) {
                if (count++ == 0 && cover.isEmpty()) {
                    cover = f.path() + "thumb.jpg";
                }
            }
        }
        return new JSONObject().put("i", uid).put("t", gallery.getString("title")).put("g", cover)
                .put("d", gallery.getLong("date")).put("f", count).put("p", flag(gallery.getBoolean("public")))
                .put("c", gallery.getString("description")).put("s", 1);
    }

    /**
     * The number of the user's fyuses that the viewer may see.
     */
    private static int posts(Data data, String user, String viewer) {
        int posts = 0;
        for (Fyuse f : data.fyuses) {
            if (f.username.equals(user) && FeedRoutes.visible(f, viewer)) {
                posts++;
            }
        }
        return posts;
    }

    /**
     * The users who follow the user, in the order of the accounts.
     */
    private static List<String> followers(Data data, String user) throws Exception {
        List<String> followers = new ArrayList<>();
        for (JSONObject account : data.accounts.values()) {
            if (set(data.follows, account.getString("username")).contains(user)) {
                followers.add(account.getString("username"));
            }
        }
        return followers;
    }

    private static Set<String> set(java.util.Map<String, Set<String>> sets, String user) {
        Set<String> set = sets.get(user);
        if (set == null) {
            set = new LinkedHashSet<>();
            if (user != null) {
                sets.put(user, set);
            }
        }
        return set;
    }

    private static int flag(boolean value) {
        return value ? 1 : 0;
    }

    private static StubServer.Reply refused(String reason) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("success", 0).put("error", reason));
    }
}
