package com.beltevik.fyuse.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the server stand-in: one conversation, its participants (usernames) and its messages,
 * oldest first, each in the JSON form the app reads ("c" the text, or for a notice of who was
 * added, removed or left an object {a, u, k} with "u" "0" as sender; "u" the sender; "d" the
 * date; "s" a fyuse).
 */
public class Conversation {
    public final String id;
    /** Empty until someone names the conversation. */
    public String name = "";
    public final List<String> participants = new ArrayList<>();
    public final List<JSONObject> messages = new ArrayList<>();
    /** Messages each participant has not read yet, by username. */
    public final Map<String, Integer> unread = new HashMap<>();
    /** The participants who turned notifications off. */
    public final Set<String> notificationsOff = new HashSet<>();
    /** The date of the last message, or of the creation. */
    public int date;

    public Conversation(String id, int date) {
        this.id = id;
        this.date = date;
    }
}
