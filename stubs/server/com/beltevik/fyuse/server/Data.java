package com.beltevik.fyuse.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the server stand-in: the in-memory state that its routes share.
 */
public class Data {

    /** The feed entries, newest first, each in the JSON form the app reads. */
    public final List<JSONObject> entries = new ArrayList<>();

    public synchronized void clear() {
        entries.clear();
    }
}
