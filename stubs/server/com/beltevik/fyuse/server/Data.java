package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Part of the server stand-in: the in-memory state that its routes share.
 */
public class Data {

    public synchronized void clear() {
        analyticsEvents.clear();
        logUploads.clear();
        fyuses.clear();
        avatars.clear();
        subscriptions.clear();
    }

    /** The analytics events received, each with the device_id that sent it. */
    public final List<JSONObject> analyticsEvents = new ArrayList<>();

    /** The log archives and tilt dumps uploaded: path, query parameters and the file as body. */
    public final List<StubServer.Request> logUploads = new ArrayList<>();

    /** The fyuses the server holds, newest first; the feeds list them. */
    public final List<Fyuse> fyuses = new ArrayList<>();

    /** The users' avatars (JPEG) by username. */
    public final Map<String, byte[]> avatars = new HashMap<>();

    /** The channels (hashtags and galleries) each user subscribed to, by username. */
    public final Map<String, Set<String>> subscriptions = new HashMap<>();

    private int fyusesAdded = 0;

    /**
     * Adds a fyuse of the user, which then heads the feed. Its magic has 3 slices of 20 frames
     * with the middle one as the thumbnail and low-resolution slice; its thumbnail is a JPEG of
     * one colour. No slice files yet.
     */
    public synchronized Fyuse addFyuse(String username, String description) throws Exception {
        fyusesAdded++;
        Fyuse fyuse = new Fyuse("fyuse-" + fyusesAdded, username, description,
                System.currentTimeMillis() / 1000 + fyusesAdded);
        JSONArray slices = new JSONArray();
        for (int i = 0; i < 3; i++) {
            slices.put(new JSONArray().put(i).put(i * 20).put(i * 20 + 19));
        }
        fyuse.magic = new JSONObject().put("dx", 1.0).put("dy", 0.0).put("f", 60).put("cv", 0.0)
                .put("t", 30).put("fr", 0).put("o", 1).put("l", new JSONArray().put(0).put(59))
                .put("s", slices).put("m", 1).put("r", 0).put("w", 640).put("h", 480)
                .put("cw", 1280).put("ch", 720).put("a", 1).put("pw", 320).put("ph", 240);
        fyuse.thumb = jpeg(0xFF000000 | (description.hashCode() & 0xFFFFFF));
        fyuses.add(0, fyuse);
        return fyuse;
    }

    /**
     * A 64x64 JPEG of one colour.
     */
    public static byte[] jpeg(int argb) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
