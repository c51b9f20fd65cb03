package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
        accounts.clear();
        sessions.clear();
        signupKeys.clear();
        passwordResetMails.clear();
        pictures.clear();
        activities.clear();
        conversations.clear();
        fyuses.clear();
        subscriptions.clear();
        carousel.clear();
        uploads.clear();
        follows.clear();
        blocks.clear();
        privileged.clear();
        galleries.clear();
        galleryCovers.clear();
        venues.clear();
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
    /**
     * The notifications of each user's Activity tab, by username, newest first, in the JSON form
     * the app reads ("t" type, "e"/"f"/"g" the user who did it, "b" date, "d" seen, and "o", "c",
     * "a" the text, thumbnail base and id of the fyuse or gallery, "j" for a follow).
     */
    public final Map<String, List<JSONObject>> activities = new HashMap<>();

    /** The conversations by id. */
    public final Map<String, Conversation> conversations = new LinkedHashMap<>();

    private int lastDate = 0;

    /**
     * Now in Unix seconds, later than every date handed out before, so that the app's cursors
     * ("after" a date) never miss an entry made within the same second.
     */
    public synchronized int nextDate() {
        lastDate = Math.max(lastDate + 1, (int) (System.currentTimeMillis() / 1000));
        return lastDate;
    }

    /** The account of a username, or null. */
    public synchronized JSONObject accountOf(String username) {
        for (JSONObject account : accounts.values()) {
            if (account.optString("username").equals(username)) {
                return account;
            }
        }
        return null;
    }

    /** The account behind an access token, or null. */
    public synchronized JSONObject accountOfToken(String token) {
        String email = token == null ? null : sessions.get(token);
        return email == null ? null : accounts.get(email);
    }

    /**
     * Notifies a user of what another user did (type as the app's ActivityType: 0 liked,
     * 1 commented, 2 refyused, 3 mentioned in a comment, 4 mentioned in a fyuse, 5 follows,
     * 8 messaged, 9 featured, 10 added to a gallery), about the fyuse or gallery uid with its
     * thumbnail base and text (null for none). Nobody is notified of what they did themselves.
     */
    public synchronized JSONObject addActivity(String toUsername, int type, String fromUsername,
            String text, String thumbBase, String uid) throws Exception {
        JSONObject from = accountOf(fromUsername);
        if (from == null || toUsername.equals(fromUsername)) {
            return null;
        }
        JSONObject entry = new JSONObject().put("t", type).put("e", fromUsername)
                .put("f", from.optString("display")).put("g", from.optString("thumb"))
                .put("d", 0).put("b", nextDate());
        if (text != null) {
            entry.put("o", text).put("c", thumbBase == null ? "" : thumbBase).put("a", uid == null ? "" : uid);
        }
        if (type == 5) {
            entry.put("j", 0);
        }
        List<JSONObject> list = activities.get(toUsername);
        if (list == null) {
            list = new ArrayList<>();
            activities.put(toUsername, list);
        }
        list.add(0, entry);
        return entry;
    }

    /** The fyuses the server holds, newest first; the feeds list them. */
    public final List<Fyuse> fyuses = new ArrayList<>();

    /** The channels (hashtags and galleries) each user subscribed to, by username. */
    public final Map<String, Set<String>> subscriptions = new HashMap<>();

    private int fyusesAdded = 0;

    /**
     * Adds a fyuse of the user, which then heads the feed. Its magic has 3 slices of 20 frames
     * with the middle one as the thumbnail and low-resolution slice; its thumbnail is a JPEG of
     * one colour. Its slice files are H.264 streams of a sweep (the device stand-in's scene and
     * encoder), 640x480 and, for the low-resolution slice, 320x240.
     */
    public synchronized Fyuse addFyuse(String username, String description) throws Exception {
        fyusesAdded++;
        Fyuse fyuse = new Fyuse("fyuse-" + fyusesAdded, username, description,
                nextDate());
        JSONArray slices = new JSONArray();
        for (int i = 0; i < 3; i++) {
            slices.put(new JSONArray().put(i).put(i * 20).put(i * 20 + 19));
        }
        fyuse.magic = new JSONObject().put("dx", 1.0).put("dy", 0.0).put("f", 60).put("cv", 0.0)
                .put("t", 30).put("fr", 0).put("o", 1).put("l", new JSONArray().put(0).put(59))
                .put("s", slices).put("m", 1).put("r", 0).put("w", 640).put("h", 480)
                .put("cw", 1280).put("ch", 720).put("a", 1).put("pw", 320).put("ph", 240);
        fyuse.thumb = jpeg(0xFF000000 | (description.hashCode() & 0xFFFFFF));
        for (int i = 0; i < 3; i++) {
            fyuse.slices.add(sweep(640, 480, i * 20, 20));
        }
        fyuse.lowResolutionSlice = sweep(320, 240, 20, 20);
        fyuses.add(0, fyuse);
        return fyuse;
    }

    /**
     * An H.264 stream of frames first .. first + count - 1 of the device stand-in's sweep.
     */
    public static byte[] sweep(int width, int height, int first, int count) {
        List<byte[]> frames = new ArrayList<>();
        for (int i = first; i < first + count; i++) {
            frames.add(com.beltevik.fyuse.device.StandInDevice.frame(width, height, 4 * i));
        }
        return com.beltevik.fyuse.device.H264.encode(frames, width, height);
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

    /**
     * The explore carousel's cards, in the form the app reads: g picture, t title, i uid, c text,
     * v the target's type and d the target (0 a fyuse, 1 a user, 2 a hashtag, 3 a gallery, 4 a
     * web page, 5 a place, 6 the tutorials, 7 a YouTube video).
     */
    public final List<JSONObject> carousel = new ArrayList<>();

    /**
     * Adds a participant's message to a conversation (a fyuse one when fyuse, the "s" object the
     * app reads, is given): unread for the others, who are notified unless they turned the
     * conversation's notifications off.
     */
    public synchronized JSONObject addMessage(Conversation conversation, String sender, String text, JSONObject fyuse)
            throws Exception {
        JSONObject message = new JSONObject().put("c", text).put("u", sender).put("d", nextDate());
        if (fyuse != null) {
            message.put("s", fyuse);
        }
        conversation.messages.add(message);
        conversation.date = message.getInt("d");
        for (String other : conversation.participants) {
            if (!other.equals(sender)) {
                conversation.unread.put(other, conversation.unread.getOrDefault(other, 0) + 1);
                if (!conversation.notificationsOff.contains(other)) {
                    addActivity(other, 8, sender, null, null, null);
                }
            }
        }
        return message;
    }
    /** The upload sessions open, by session id. */
    public final Map<String, UploadRoutes.Upload> uploads = new HashMap<>();

    /** Who each user follows: username to the usernames they follow, in the order followed. */
    public final Map<String, Set<String>> follows = new HashMap<>();

    /** The users each user blocked, by username. */
    public final Map<String, Set<String>> blocks = new HashMap<>();

    /** The followers each user gave access to their private fyuses, by username. */
    public final Map<String, Set<String>> privileged = new HashMap<>();

    /**
     * The galleries by uid: uid, owner (a username), title, description, public (boolean), date;
     * the fyuses whose categories hold the uid are in it.
     */
    public final Map<String, JSONObject> galleries = new LinkedHashMap<>();

    /** The galleries' cover pictures (JPEG) by uid. */
    public final Map<String, byte[]> galleryCovers = new HashMap<>();

    /** The places the venue search knows: name, lat, lng. */
    public final List<JSONObject> venues = new ArrayList<>();

    /** A place the venue search finds near its coordinates. */
    public synchronized void addVenue(String name, double lat, double lng) throws Exception {
        venues.add(new JSONObject().put("name", name).put("lat", lat).put("lng", lng));
    }

    /**
     * A one-shot fault for a test: the next slice chunk of an upload that holds this byte of its
     * slice is stored only up to it, and the connection is dropped without a reply; -1 for none.
     */
    public volatile int cutUploadAt = -1;
}
