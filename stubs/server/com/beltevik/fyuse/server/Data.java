package com.beltevik.fyuse.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the server stand-in: the in-memory state that its routes share.
 */
public class Data {

    /** The feed entries, newest first, each in the JSON form the app reads. */
    public final List<JSONObject> entries = new ArrayList<>();

    public synchronized void clear() {
        entries.clear();
        analyticsEvents.clear();
        logUploads.clear();
        accounts.clear();
        sessions.clear();
        signupKeys.clear();
        passwordResetMails.clear();
        pictures.clear();
    }

    /** The analytics events received, each with the device_id that sent it. */
    public final List<JSONObject> analyticsEvents = new ArrayList<>();

    /** The log archives and tilt dumps uploaded: path, query parameters and the file as body. */
    public final List<StubServer.Request> logUploads = new ArrayList<>();

    /** The accounts by email: email, password, username, display, thumb. */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();

    /** The signed-in sessions: token to email. */
    public final Map<String, String> sessions = new HashMap<>();

    /** The sign-up keys handed out and not used yet: email to key. */
    public final Map<String, String> signupKeys = new HashMap<>();

    /** The emails a password-reset mail went to. */
    public final List<String> passwordResetMails = new ArrayList<>();

    /** The profile pictures uploaded, by the path of their address ("/avatars/..."). */
    public final Map<String, byte[]> pictures = new HashMap<>();
}
