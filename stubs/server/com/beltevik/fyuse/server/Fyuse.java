package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the server stand-in: one fyuse that the server holds, with its files; its feed entry is
 * made from it.
 */
public class Fyuse {

    public final String id;
    public final String username;
    public String description;
    /** Seconds since 1970; newer fyuses have larger dates. The feed pages "before" a date. */
    public final long date;
    public boolean isPrivate = false;
    public boolean featured = false;
    public boolean reported = false;
    /** The categories and galleries (their uids) that the fyuse is in. */
    public final Set<String> categories = new HashSet<>();
    /** The "fy" object: geometry, frame range and slices ([index, first frame, last frame]). */
    public JSONObject magic;
    /** The slice files, fyuse_h264_<n>.mp4; an entry gives their lengths. */
    public final List<byte[]> slices = new ArrayList<>();
    /** The low-resolution file of the slice magic "a" names, <pw>x<ph>base.mp4. */
    public byte[] lowResolutionSlice;
    /** thumb.jpg */
    public byte[] thumb;
    /** The comments, newest first: id, content, date, username, display, thumb. */
    public final List<JSONObject> comments = new ArrayList<>();

    /** The names of the files asked for under the fyuse's path, in order. */
    public final List<String> requests = new ArrayList<>();

    /**
     * The file of that name under the fyuse's path, or null.
     */
    public byte[] file(String name) {
        for (int i = 0; i < slices.size(); i++) {
            if (name.equals("fyuse_h264_" + i + ".mp4")) {
                return slices.get(i);
            }
        }
        if (name.equals(magic.optInt("pw") + "x" + magic.optInt("ph") + "base.mp4")) {
            return lowResolutionSlice;
        }
        return name.equals("magic") ? magic.toString().getBytes() : null;
    }

    public Fyuse(String id, String username, String description, long date) {
        this.id = id;
        this.username = username;
        this.description = description;
        this.date = date;
    }

    /**
     * The fyuse's words that start with '#', without it, in lower case.
     */
    public Set<String> hashtags() {
        Set<String> tags = new HashSet<>();
        for (String word : description.split("[^\\p{L}0-9_#-]+")) {
            if (word.length() > 1 && word.startsWith("#")) {
                tags.add(word.substring(1).toLowerCase());
            }
        }
        return tags;
    }

    /**
     * The files' folder, which the entry gives as its path "c".
     */
    public String path() {
        return "https://www.media.example/media/" + id + "/";
    }

    /**
     * The feed entry: the fields that the app's parser reads.
     */
    public JSONObject entry(String display, String avatarUrl) throws Exception {
        JSONArray lengths = new JSONArray();
        int sliceCount = magic.getJSONArray("s").length();
        for (int i = 0; i < sliceCount; i++) {
            lengths.put(i < slices.size() ? slices.get(i).length : 0);
        }
        JSONObject owner = new JSONObject().put("f", username).put("e", display).put("g", avatarUrl).put("v", 0);
        JSONObject entry = new JSONObject()
                .put("a", id).put("b", description).put("c", path()).put("i", date)
                .put("z", owner).put("_", new JSONArray()).put("t", comments.size())
                .put("k", lengths)
                .put("u", 0).put("v", 0).put("w", 0).put("pr", isPrivate ? 0 : 1).put("s", 0)
                .put("l", featured ? "1" : "0")
                .put("fy", magic);
        entry.put("p", address).put("q", latitude).put("r", longitude);
        if (lowResolutionSlice != null) {
            entry.put(",", new JSONArray().put(lowResolutionSlice.length));
        }
        return entry;
    }

    /** Where it was taken: the place's name and coordinates, or null. */
    public String address;
    public Double latitude;
    public Double longitude;
}
