package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import com.beltevik.fyuse.device.H264;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the server stand-in: the upload of a fyuse. A session is opened, the magic, the
 * tweening data and the slices are put (the slices in chunks at an offset), and "done" makes the
 * fyuse a feed entry of the uploader.
 */
class UploadRoutes {

    /** One upload session: its owner and the files received so far. */
    static class Upload {
        final String username;
        byte[] magic;
        byte[] tween;
        int mainSlice = 0;
        /** The slices by index, each sized to its "full" length. */
        final Map<Integer, byte[]> slices = new TreeMap<>();

        Upload(String username) {
            this.username = username;
        }
    }

    static void register(final StubServer server) {
        server.data.cutUploadAt = -1; // a cut that a test set is forgotten at each reset
        server.route("POST", "/api/1.4/uploads/session", request -> {
            String user = FeedRoutes.viewer(server, request);
            if (user == null) {
                return StubServer.Reply.error(401, "sign in first");
            }
            synchronized (server.data) {
                String id = "session-" + (server.data.uploads.size() + 1);
                server.data.uploads.put(id, new Upload(user));
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("msg", id));
            }
        });

        server.route("PUT", "/api/1.4/uploads/magic", request -> {
            synchronized (server.data) {
                Upload upload = server.data.uploads.get(request.param("id"));
                if (upload == null) {
                    return StubServer.Reply.error(404, "no such session");
                }
                upload.magic = request.body;
                return StubServer.Reply.json(new JSONObject().put("success", 1));
            }
        });

        server.route("PUT", "/api/1.4/uploads/tween", request -> {
            synchronized (server.data) {
                Upload upload = server.data.uploads.get(request.param("id"));
                if (upload == null) {
                    return StubServer.Reply.error(404, "no such session");
                }
                upload.tween = request.body;
                return StubServer.Reply.json(new JSONObject().put("success", 1));
            }
        });

        // One chunk of a slice: "length" bytes of the body at "offset" of a file of "full" bytes.
        server.route("PUT", "/api/1.4/uploads/data", request -> {
            synchronized (server.data) {
                Upload upload = server.data.uploads.get(request.param("id"));
                if (upload == null) {
                    return StubServer.Reply.error(404, "no such session");
                }
                int slice = Integer.parseInt(request.param("slice"));
                int offset = Integer.parseInt(request.param("offset"));
                int full = Integer.parseInt(request.param("full"));
                int length = Math.min(Integer.parseInt(request.param("length")), request.body.length);
                byte[] file = upload.slices.get(slice);
                if (file == null || file.length != full) {
                    byte[] grown = new byte[full];
                    if (file != null) {
                        System.arraycopy(file, 0, grown, 0, Math.min(file.length, full));
                    }
                    file = grown;
                    upload.slices.put(slice, file);
                }
                if (offset + length > full) {
                    return StubServer.Reply.error(400, "chunk past the end of the slice");
                }
                // the one-shot cut: the chunk holding that byte is kept up to it, then no reply
                boolean cut = server.data.cutUploadAt >= offset && server.data.cutUploadAt < offset + length;
                if (cut) {
                    length = server.data.cutUploadAt - offset;
                    server.data.cutUploadAt = -1;
                }
                System.arraycopy(request.body, 0, file, offset, length);
                if (cut) {
                    return StubServer.Reply.DROP;
                }
                if ("1".equals(request.param("main"))) {
                    upload.mainSlice = slice;
                }
                return StubServer.Reply.json(new JSONObject().put("success", 1));
            }
        });

        // The upload is complete: the fyuse gets its id ("a") and path ("c").
        server.route("POST", "/api/1.4/uploads/done", request -> {
            synchronized (server.data) {
                Upload upload = server.data.uploads.get(request.param("id"));
                if (upload == null || upload.magic == null || upload.slices.isEmpty()) {
                    return StubServer.Reply.json(new JSONObject().put("success", 1).put("a", "no"));
                }
                String description = request.param("description");
                Fyuse fyuse = server.data.addFyuse(upload.username, description == null ? "" : description);
                fyuse.isPrivate = "0".equals(request.param("privacy"));
                String address = request.param("address");
                fyuse.address = address == null || address.isEmpty() ? null : address;
                // the geometry and frame ranges are the uploaded magic's (its slices without the
                // local file names), the files the uploaded slices, not addFyuse's sweep
                JSONObject uploaded = new JSONObject(new String(upload.magic, StandardCharsets.UTF_8));
                JSONArray keys = fyuse.magic.names();
                for (int i = 0; i < keys.length(); i++) {
                    if (uploaded.has(keys.getString(i))) {
                        fyuse.magic.put(keys.getString(i), uploaded.get(keys.getString(i)));
                    }
                }
                // the app's processing leaves the magic's slices, frame range and size out for now
                // ("s" empty, "l" [0, -1], "w" and "h" 0): then they are the uploaded slices' own,
                // each slice's frames after the last one's, w and h as "m" orients them
                JSONArray sent = uploaded.getJSONArray("s");
                JSONArray slices = new JSONArray();
                int next = 0;
                for (int i = 0; i < upload.slices.size(); i++) {
                    if (sent.length() > 0) {
                        JSONArray slice = sent.getJSONArray(i);
                        slices.put(new JSONArray().put(slice.getInt(0)).put(slice.getInt(1)).put(slice.getInt(2)));
                    } else {
                        int[] size = H264.pictureSize(upload.slices.get(i));
                        int count = H264.decode(upload.slices.get(i), size[0], size[1]).size();
                        slices.put(new JSONArray().put(i).put(next).put(next + count - 1));
                        next += count;
                    }
                }
                JSONArray range = fyuse.magic.getJSONArray("l");
                if (range.getInt(1) < range.getInt(0)) {
                    fyuse.magic.put("l", new JSONArray().put(slices.getJSONArray(0).getInt(1))
                            .put(slices.getJSONArray(slices.length() - 1).getInt(2)));
                }
                fyuse.slices.clear();
                for (int i = 0; i < upload.slices.size(); i++) {
                    fyuse.slices.add(upload.slices.get(i));
                }
                // the low-resolution file: the main slice at half its size
                byte[] main = upload.slices.get(upload.mainSlice);
                int[] size = H264.pictureSize(main);
                if (fyuse.magic.getInt("w") == 0) {
                    boolean horizontal = fyuse.magic.getInt("m") > 0;
                    fyuse.magic.put("w", size[horizontal ? 0 : 1]).put("h", size[horizontal ? 1 : 0]);
                }
                int pw = size[0] / 2 & ~1;
                int ph = size[1] / 2 & ~1;
                List<byte[]> frames = new ArrayList<>();
                for (byte[] i420 : H264.decode(main, size[0], size[1])) {
                    frames.add(halfNv12(i420, size[0], size[1], pw, ph));
                }
                fyuse.lowResolutionSlice = H264.encode(frames, pw, ph);
                fyuse.magic.put("s", slices).put("a", upload.mainSlice).put("pw", pw).put("ph", ph);
                server.data.uploads.remove(request.param("id"));
                // sent in a conversation ("msg"): it is a fyuse message there, its "s" object
                Conversation conversation = request.param("msg") == null ? null : server.data.conversations.get(request.param("msg"));
                if (conversation != null) {
                    server.data.addMessage(conversation, upload.username, "", new JSONObject().put("id", fyuse.id)
                            .put("path", fyuse.path()).put("fy", fyuse.magic).put("h264size", fyuse.entry("", "").get("k")));
                }
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("a", fyuse.id).put("c", fyuse.path()));
            }
        });
    }

    /**
     * An I420 frame of width x height scaled to pw x ph (every other pixel), as NV12.
     */
    static byte[] halfNv12(byte[] i420, int width, int height, int pw, int ph) {
        byte[] nv12 = new byte[pw * ph * 3 / 2];
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                nv12[y * pw + x] = i420[2 * y * width + 2 * x];
            }
        }
        int u = width * height;
        int v = u + (width / 2) * (height / 2);
        for (int y = 0; y < ph / 2; y++) {
            for (int x = 0; x < pw / 2; x++) {
                int from = 2 * y * (width / 2) + 2 * x;
                nv12[pw * ph + y * pw + 2 * x] = i420[u + from];
                nv12[pw * ph + y * pw + 2 * x + 1] = i420[v + from];
            }
        }
        return nv12;
    }
}
