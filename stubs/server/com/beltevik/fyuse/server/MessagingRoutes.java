package com.beltevik.fyuse.server;

import com.beltevik.fyuse.feed.RestApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Part of the server stand-in: conversations ("/api/1.x/user/msg..."): the signed-in user's
 * conversation list, a conversation's messages, starting one, replying, its participants, name and
 * notifications, adding and removing a participant, leaving (the recipients are picked with
 * ExploreRoutes' user search). A message (Data.addMessage) counts as unread for every other
 * participant until they read the conversation, and notifies them on their Activity tab. A call
 * the server refuses answers success 0 with the reason in "error".
 */
class MessagingRoutes {

    /** Conversations in one page of the list; a shorter page tells the app it has them all. */
    private static final int LIST_PAGE = 20;
    /** Messages in one page of a conversation. */
    private static final int MESSAGE_PAGE = 32;

    /** The "a" of a notice in a conversation, as the app's MessageType. */
    private static final int ADDED = 1;
    private static final int LEFT = 2;
    private static final int KICKED = 3;

    static void register(final StubServer server) {
        final Data data = server.data;

        // The user's conversations, the latest first: those before or after a date.
        server.route("GET", "/api/1.2/user/msg", request -> {
            JSONObject user = data.accountOfToken(request.param("access_token"));
            if (user == null) {
                return refused("Not signed in");
            }
            String username = user.getString("username");
            long before = before(request);
            long after = FeedRoutes.intParam(request, "after", 0);
            JSONArray entries = new JSONArray();
            synchronized (data) {
                List<Conversation> list = new ArrayList<>(data.conversations.values());
                list.sort((a, b) -> Integer.compare(b.date, a.date));
                for (Conversation conversation : list) {
                    if (conversation.participants.contains(username) && conversation.date < before
                            && conversation.date > after && entries.length() < LIST_PAGE) {
                        entries.put(thread(data, conversation, username));
                    }
                }
            }
            return StubServer.Reply.json(ok().put("entries", entries));
        });

        // A conversation's messages, oldest first: the latest page, those after a date (new ones)
        // or the page before a date (older ones). "read" marks them all read for the user.
        server.route("GET", "/api/1.2/user/msg/get", request -> {
            synchronized (data) {
                Conversation conversation = conversationOf(data, request);
                if (conversation == null) {
                    return refused("No such conversation");
                }
                String username = data.accountOfToken(request.param("access_token")).getString("username");
                long before = before(request);
                long after = FeedRoutes.intParam(request, "after", 0);
                List<JSONObject> matching = new ArrayList<>();
                for (JSONObject message : conversation.messages) {
                    if (message.getInt("d") < before && message.getInt("d") > after) {
                        matching.add(message);
                    }
                }
                JSONArray entries = new JSONArray();
                for (JSONObject message : matching.subList(Math.max(0, matching.size() - MESSAGE_PAGE), matching.size())) {
                    entries.put(message);
                }
                if ("1".equals(request.param("read"))) {
                    conversation.unread.put(username, 0);
                }
                return StubServer.Reply.json(ok().put("entries", entries));
            }
        });

        // A text message from the user to a conversation.
        server.route("POST", "/api/1.3/user/msg/reply", request -> {
            if (!RestApi.keyForWeb(null).equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            synchronized (data) {
                Conversation conversation = conversationOf(data, request);
                String text = request.param("cnt");
                if (conversation == null) {
                    return refused("No such conversation");
                }
                if (text == null || text.isEmpty()) {
                    return refused("The message is empty");
                }
                data.addMessage(conversation, data.accountOfToken(request.param("access_token")).getString("username"),
                        text, null);
                return StubServer.Reply.json(ok());
            }
        });

        // Starts a conversation of the user with the others named ("users", joined by "~"), with
        // a first message when "cnt" has one. The same people already in a conversation with no
        // name get that one.
        StubServer.Handler make = request -> {
            if (!RestApi.keyForWeb(null).equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            JSONObject user = data.accountOfToken(request.param("access_token"));
            if (user == null) {
                return refused("Not signed in");
            }
            String username = user.getString("username");
            String users = request.param("users") == null ? "" : request.param("users");
            List<String> people = new ArrayList<>();
            people.add(username);
            synchronized (data) {
                for (String other : users.split("~")) {
                    if (other.isEmpty() || people.contains(other)) {
                        continue;
                    }
                    if (data.accountOf(other) == null) {
                        return refused("No user " + other);
                    }
                    people.add(other);
                }
                if (people.size() < 2) {
                    return refused("Nobody to talk to");
                }
                Conversation conversation = null;
                for (Conversation c : data.conversations.values()) {
                    if (c.name.isEmpty() && new HashSet<>(c.participants).equals(new HashSet<>(people))) {
                        conversation = c;
                    }
                }
                if (conversation == null) {
                    conversation = new Conversation("msg-" + (data.conversations.size() + 1), data.nextDate());
                    conversation.participants.addAll(people);
                    data.conversations.put(conversation.id, conversation);
                }
                String text = request.param("cnt");
                if (text != null && !text.isEmpty()) {
                    data.addMessage(conversation, username, text, null);
                }
                return StubServer.Reply.json(ok().put("id", conversation.id));
            }
        };
        server.route("POST", "/api/1.3/user/msg/make", make);
        server.route("POST", "/api/1.4/user/msg/make", make);

        // The people of a conversation, and its name if it has one.
        server.route("GET", "/api/1.2/user/msg/participants", request -> {
            synchronized (data) {
                Conversation conversation = conversationOf(data, request);
                if (conversation == null) {
                    return refused("No such conversation");
                }
                JSONArray entries = new JSONArray();
                for (String username : conversation.participants) {
                    JSONObject account = data.accountOf(username);
                    entries.put(new JSONObject().put("u", username).put("d", account.optString("display"))
                            .put("i", account.optString("thumb")).put("c", account.optString("description")));
                }
                JSONObject reply = ok().put("entries", entries);
                if (!conversation.name.isEmpty()) {
                    reply.put("n", conversation.name);
                }
                return StubServer.Reply.json(reply);
            }
        });

        // Names the conversation.
        server.route("POST", "/api/1.3/user/msg/rename", request -> {
            if (!RestApi.keyForWeb(null).equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            synchronized (data) {
                Conversation conversation = conversationOf(data, request);
                if (conversation == null) {
                    return refused("No such conversation");
                }
                conversation.name = request.param("name") == null ? "" : request.param("name").trim();
                return StubServer.Reply.json(ok());
            }
        });

        // Turns the user's notifications of the conversation on ("notif" 1) or off.
        server.route("POST", "/api/1.2/user/msg/notif", request -> {
            synchronized (data) {
                Conversation conversation = conversationOf(data, request);
                if (conversation == null) {
                    return refused("No such conversation");
                }
                String username = data.accountOfToken(request.param("access_token")).getString("username");
                if ("1".equals(request.param("notif"))) {
                    conversation.notificationsOff.remove(username);
                } else {
                    conversation.notificationsOff.add(username);
                }
                return StubServer.Reply.json(ok());
            }
        });

        // Adds a user to the conversation, with a notice in it.
        server.route("POST", "/api/1.2/user/msg/adduser", request -> {
            synchronized (data) {
                Conversation conversation = conversationOf(data, request);
                String other = request.param("user");
                if (conversation == null) {
                    return refused("No such conversation");
                }
                if (other == null || data.accountOf(other) == null) {
                    return refused("No such user");
                }
                if (conversation.participants.contains(other)) {
                    return refused("Already in the conversation");
                }
                conversation.participants.add(other);
                notice(data, conversation, ADDED, data.accountOfToken(request.param("access_token")), data.accountOf(other));
                return StubServer.Reply.json(ok());
            }
        });

        // Removes a user from the conversation, with a notice in it.
        server.route("POST", "/api/1.2/user/msg/kickuser", request -> {
            synchronized (data) {
                Conversation conversation = conversationOf(data, request);
                String other = request.param("user");
                if (conversation == null) {
                    return refused("No such conversation");
                }
                if (other == null || !conversation.participants.remove(other)) {
                    return refused("Not in the conversation");
                }
                notice(data, conversation, KICKED, data.accountOfToken(request.param("access_token")), data.accountOf(other));
                return StubServer.Reply.json(ok());
            }
        });

        // The user leaves the conversation, with a notice in it.
        server.route("GET", "/api/1.2/user/msg/leave", request -> {
            synchronized (data) {
                Conversation conversation = conversationOf(data, request);
                if (conversation == null) {
                    return refused("No such conversation");
                }
                JSONObject user = data.accountOfToken(request.param("access_token"));
                conversation.participants.remove(user.getString("username"));
                notice(data, conversation, LEFT, user, null);
                return StubServer.Reply.json(ok());
            }
        });
    }

    /** A notice in the conversation: who added, removed (the other) or left. */
    private static void notice(Data data, Conversation conversation, int type, JSONObject who, JSONObject other)
            throws Exception {
        JSONObject content = new JSONObject().put("a", type).put("u", who.optString("display"));
        if (other != null) {
            content.put("k", other.optString("display"));
        }
        JSONObject message = new JSONObject().put("c", content).put("u", "0").put("d", data.nextDate());
        conversation.messages.add(message);
        conversation.date = message.getInt("d");
    }

    /** The conversation "uid" names, if the signed-in user is in it. */
    private static Conversation conversationOf(Data data, StubServer.Request request) throws Exception {
        JSONObject user = data.accountOfToken(request.param("access_token"));
        Conversation conversation = data.conversations.get(request.param("uid"));
        if (user == null || conversation == null || !conversation.participants.contains(user.getString("username"))) {
            return null;
        }
        return conversation;
    }

    /** A conversation as the user's list shows it: named after the others, with the last message. */
    private static JSONObject thread(Data data, Conversation conversation, String username) throws Exception {
        List<String> names = new ArrayList<>();
        String thumb = "";
        for (String other : conversation.participants) {
            if (!other.equals(username)) {
                JSONObject account = data.accountOf(other);
                names.add(account.optString("display"));
                if (thumb.isEmpty()) {
                    thumb = account.optString("thumb");
                }
            }
        }
        String last = "";
        for (JSONObject message : conversation.messages) {
            if (!"0".equals(message.getString("u"))) {
                last = message.has("s") ? "" : message.getString("c");
            }
        }
        JSONObject thread = new JSONObject().put("i", conversation.id).put("g", String.join(", ", names))
                .put("l", last).put("t", thumb).put("d", conversation.date)
                .put("u", conversation.unread.getOrDefault(username, 0)).put("r", conversation.participants.size())
                .put("n", conversation.notificationsOff.contains(username) ? 0 : 1);
        if (!conversation.name.isEmpty()) {
            thread.put("s", conversation.name);
        }
        return thread;
    }

    /**
     * The "before" cursor of a request. Dates are handed out one a second at least
     * (Data.nextDate), so a burst runs a little ahead of the clock: a cursor at the present or
     * later asks for the newest.
     */
    static long before(StubServer.Request request) {
        long before = FeedRoutes.intParam(request, "before", Integer.MAX_VALUE);
        return before >= System.currentTimeMillis() / 1000 ? Integer.MAX_VALUE : before;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("success", 1);
    }

    private static StubServer.Reply refused(String reason) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("success", 0).put("error", reason));
    }
}
