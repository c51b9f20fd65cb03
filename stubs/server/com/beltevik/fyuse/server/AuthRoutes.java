package com.beltevik.fyuse.server;

import com.beltevik.fyuse.feed.RestApi;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Part of the server stand-in: the accounts ("/api/1.4/auth/..."): sign-up in two steps (a key for
 * the email, then the account), validation of an email and username, log in, log out and the
 * forgot-password mail. Every call is a form POST. The request keys are checked against the same
 * RestApi the app signs them with. A call the server refuses answers success 0 with the reason in
 * "error"; a signed-in user is answered with success 1, the session token and the user's fields.
 */
class AuthRoutes {

    private static final String APP_SEGMENT = "fyuseapp";

    static void register(final StubServer server) {
        // Step one of sign-up: a key for this email, sent back signed as key2 in step two.
        server.route("POST", "/api/1.4/auth/signup/key", request -> {
            if (!RestApi.keyForWeb2(APP_SEGMENT).equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            String email = email(request);
            if (email.isEmpty()) {
                return refused("An email is required");
            }
            String key = UUID.randomUUID().toString();
            synchronized (server.data) {
                if (server.data.accounts.containsKey(email)) {
                    return refused("That email is already registered");
                }
                server.data.signupKeys.put(email, key);
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1).put("key", key));
        });

        // Step two: the account, for an email that has a key, with a username nobody has.
        server.route("POST", "/api/1.4/auth/signup", request -> {
            if (!RestApi.keyForWeb2(APP_SEGMENT).equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            String email = email(request);
            String password = value(request, "password");
            String username = value(request, "username");
            if (email.isEmpty() || password.isEmpty() || username.isEmpty()) {
                return refused("Email, password and username are required");
            }
            synchronized (server.data) {
                String key = server.data.signupKeys.get(email);
                if (key == null || !RestApi.keyForSignup(key).equals(request.param("key2"))) {
                    return refused("The sign-up key is not valid");
                }
                String taken = taken(server.data, email, username);
                if (taken != null) {
                    return refused(taken);
                }
                server.data.signupKeys.remove(email);
                JSONObject account = new JSONObject().put("email", email).put("password", password)
                        .put("username", username).put("display", value(request, "name")).put("thumb", "");
                server.data.accounts.put(email, account);
                return signedIn(server.data, account);
            }
        });

        // Whether an email and a username are still free (before sign-up).
        server.route("POST", "/api/1.4/auth/validate", request -> {
            String token = request.param("access_token");
            if (!RestApi.keyForValidation().equals(token) || !RestApi.keyForWeb2(token).equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            String email = email(request);
            String username = value(request, "username");
            if (email.isEmpty() || username.isEmpty()) {
                return refused("Email and username are required");
            }
            synchronized (server.data) {
                String taken = taken(server.data, email, username);
                return taken != null ? refused(taken) : StubServer.Reply.json(new JSONObject().put("success", 1));
            }
        });

        // Log in with email and password.
        server.route("POST", "/api/1.4/auth", request -> {
            if (!RestApi.keyForWeb2(APP_SEGMENT).equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            synchronized (server.data) {
                JSONObject account = server.data.accounts.get(email(request));
                if (account == null || !account.getString("password").equals(value(request, "pass"))) {
                    return refused("Wrong email or password");
                }
                return signedIn(server.data, account);
            }
        });

        // Log out: the session token ends.
        server.route("POST", "/api/1.4/auth/logout", request -> {
            String token = request.param("access_token");
            if (token == null || !RestApi.keyForWeb2(token).equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            synchronized (server.data) {
                if (server.data.sessions.remove(token) == null) {
                    return refused("Not signed in");
                }
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1));
        });

        // Forgot password: a reset mail goes to a registered email.
        server.route("POST", "/api/1.4/auth/forgot", request -> {
            if (!RestApi.keyForWeb2(APP_SEGMENT).equals(request.param("key"))) {
                return StubServer.Reply.error(403, "bad key");
            }
            String email = email(request);
            synchronized (server.data) {
                if (!server.data.accounts.containsKey(email)) {
                    return refused("No account with that email");
                }
                server.data.passwordResetMails.add(email);
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1));
        });
    }

    /** The email field; the app writes '+' as "%2B" in it (UserAccountService.fixEmail). */
    private static String email(StubServer.Request request) {
        return value(request, "email").replace("%2B", "+").toLowerCase();
    }

    private static String value(StubServer.Request request, String name) {
        String value = request.param(name);
        return value == null ? "" : value.trim();
    }

    /** Why the email or the username can't be had, or null when both are free. */
    private static String taken(Data data, String email, String username) {
        if (data.accounts.containsKey(email)) {
            return "That email is already registered";
        }
        for (JSONObject account : data.accounts.values()) {
            if (account.optString("username").equalsIgnoreCase(username)) {
                return "That username is taken";
            }
        }
        return null;
    }

    /** A new session for the account, answered with the user's fields. */
    private static StubServer.Reply signedIn(Data data, JSONObject account) throws Exception {
        String token = UUID.randomUUID().toString();
        data.sessions.put(token, account.getString("email"));
        return StubServer.Reply.json(new JSONObject().put("success", 1).put("token", token)
                .put("username", account.getString("username")).put("display", account.getString("display"))
                .put("thumb", account.getString("thumb")).put("email", account.getString("email"))
                .put("phone", account.optString("phone")).put("description", account.optString("description")));
    }

    private static StubServer.Reply refused(String reason) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("success", 0).put("error", reason));
    }
}
