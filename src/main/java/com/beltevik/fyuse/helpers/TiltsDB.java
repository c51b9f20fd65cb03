package com.beltevik.fyuse.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltevik.fyuse.AppController.AppController;

import java.util.HashMap;

/**
 * The number of tilts counted per fyuse id. KPITracker stores each new count here and
 * FyuseViewer reads it back when a fyuse is shown again; the counts are kept in the preferences
 * "TiltsDB" so they outlive the process.
 */
public class TiltsDB {
    private static final String PREFERENCES = "TiltsDB";
    private static TiltsDB instance = null;

    private final HashMap<String, Integer> tilts = new HashMap<String, Integer>();

    public static synchronized TiltsDB getInstance() {
        if (instance == null) {
            instance = new TiltsDB();
        }
        return instance;
    }

    /**
     * The stored count, or null when the fyuse has none yet.
     */
    public synchronized Integer get(String fyuseId) {
        Integer count = tilts.get(fyuseId);
        SharedPreferences preferences = preferences();
        if (count == null && preferences != null && preferences.contains(fyuseId)) {
            count = preferences.getInt(fyuseId, 0);
            tilts.put(fyuseId, count);
        }
        return count;
    }

    public synchronized void set(String fyuseId, int count) {
        tilts.put(fyuseId, count);
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putInt(fyuseId, count).apply();
        }
    }

    private static SharedPreferences preferences() {
        AppController app = AppController.getInstance();
        return app == null ? null : app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
