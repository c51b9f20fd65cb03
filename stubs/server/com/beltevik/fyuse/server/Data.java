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
        analyticsEvents.clear();
        logUploads.clear();
    }

    /** The analytics events received, each with the device_id that sent it. */
    public final List<JSONObject> analyticsEvents = new ArrayList<>();

    /** The log archives and tilt dumps uploaded: path, query parameters and the file as body. */
    public final List<StubServer.Request> logUploads = new ArrayList<>();
}
