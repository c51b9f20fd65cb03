package com.beltevik.fyuse.server;

import com.beltevik.fyuse.feed.RestApi;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Part of the server stand-in: what the settings change on the signed-in user's account (the
 * username, email and description through "/api/1.4/user/profile", the phone through
 * "/api/1.4/user/details", the profile picture as a multipart upload to "/api/1.1/user/profile"),
 * the uploaded pictures at the address the account's thumb gives, and the tutorial videos
 * ("/info/tutorial_*.mp4" on the media host). A change the server refuses answers success 0 with
 * the reason in "error"; an accepted one answers success 1 with the new value.
 */
class SettingsRoutes {

    static void register(final StubServer server) {
        server.route("POST", "/api/1.4/user/profile", request -> change(server, request, "username", "email", "description"));
        server.route("POST", "/api/1.4/user/details", request -> change(server, request, "phone"));

        // The profile picture: the multipart part "avatar" becomes the account's thumb.
        server.route("POST", "/api/1.1/user/profile", request -> {
            byte[] picture = part(request, "avatar");
            synchronized (server.data) {
                JSONObject account = account(server.data, request.param("access_token"));
                if (account == null) {
                    return refused("Not signed in");
                }
                if (picture == null || picture.length == 0) {
                    return refused("No picture");
                }
                String path = "/avatars/" + account.getString("username") + "-" + (server.data.pictures.size() + 1) + ".jpg";
                server.data.pictures.put(path, picture);
                account.put("thumb", "https://www.viewer.example" + path);
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("thumb", account.getString("thumb")));
            }
        });

        server.routePrefix("GET", "/avatars/", request -> {
            synchronized (server.data) {
                byte[] picture = server.data.pictures.get(request.path);
                return picture == null ? StubServer.Reply.error(404, "no such picture")
                        : new StubServer.Reply(200, "image/jpeg", picture);
            }
        });

        server.routePrefix("GET", "/info/tutorial_", request -> request.path.endsWith(".mp4")
                ? new StubServer.Reply(200, "video/mp4", emptyMovie())
                : StubServer.Reply.error(404, "no such video"));
    }

    /**
     * Sets the one setting of the form that this path takes, on the account of the session.
     */
    private static StubServer.Reply change(StubServer server, StubServer.Request request, String... settings) throws Exception {
        if (!RestApi.keyForWeb2(null).equals(request.param("key"))) {
            return StubServer.Reply.error(403, "bad key");
        }
        String setting = null;
        for (String name : settings) {
            if (request.param(name) != null) {
                setting = name;
            }
        }
        if (setting == null) {
            return refused("Nothing to change");
        }
        String value = request.param(setting).trim();
        synchronized (server.data) {
            JSONObject account = account(server.data, request.param("access_token"));
            if (account == null) {
                return refused("Not signed in");
            }
            if (setting.equals("username")) {
                if (value.isEmpty()) {
                    return refused("A username is required");
                }
                for (JSONObject other : server.data.accounts.values()) {
                    if (other != account && other.optString("username").equalsIgnoreCase(value)) {
                        return refused("That username is taken");
                    }
                }
            } else if (setting.equals("email")) {
                value = value.toLowerCase();
                String old = account.getString("email");
                if (value.isEmpty() || (!value.equals(old) && server.data.accounts.containsKey(value))) {
                    return refused("That email can't be used");
                }
                // The accounts and sessions go by email.
                server.data.accounts.remove(old);
                server.data.accounts.put(value, account);
                for (Map.Entry<String, String> session : server.data.sessions.entrySet()) {
                    if (session.getValue().equals(old)) {
                        session.setValue(value);
                    }
                }
            }
            account.put(setting, value);
        }
        return StubServer.Reply.json(new JSONObject().put("success", 1).put(setting, value));
    }

    private static JSONObject account(Data data, String token) {
        String email = token == null ? null : data.sessions.get(token);
        return email == null ? null : data.accounts.get(email);
    }

    /**
     * The content of the named part of a multipart/form-data body, or null.
     */
    static byte[] part(StubServer.Request request, String name) {
        String type = request.headers.containsKey("Content-Type") ? request.headers.get("Content-Type").get(0) : "";
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String separator = "--" + type.substring(at + "boundary=".length());
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String section : body.split(java.util.regex.Pattern.quote(separator))) {
            int headersEnd = section.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !section.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                continue;
            }
            String content = section.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /**
     * A small MP4 file of its own making: the file type box and a movie header of 5 seconds with
     * no tracks, so a player opens it and plays 5 seconds of nothing.
     */
    static byte[] emptyMovie() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(24);
        out.writeBytes("ftypisom");
        out.writeInt(512);
        out.writeBytes("isommp41");
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);          // version and flags
        out.writeInt(0);          // creation time
        out.writeInt(0);          // modification time
        out.writeInt(1000);       // time scale
        out.writeInt(5000);       // duration: 5 s
        out.writeInt(0x00010000); // rate 1.0
        out.writeShort(0x0100);   // volume 1.0
        out.write(new byte[10]);  // reserved
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            out.writeInt(m);
        }
        out.write(new byte[24]);  // pre-defined
        out.writeInt(1);          // next track id
        out.flush();
        return bytes.toByteArray();
    }

    private static StubServer.Reply refused(String reason) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("success", 0).put("error", reason));
    }
}
