package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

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
                JSONArray slices = new JSONArray();
                fyuse.slices.clear(); // the uploaded slices, not addFyuse's sweep, are its files
                for (int i = 0; i < upload.slices.size(); i++) {
                    slices.put(new JSONArray().put(i).put(i * 20).put(i * 20 + 19));
                    fyuse.slices.add(upload.slices.get(i));
                }
                fyuse.magic.put("s", slices).put("a", upload.mainSlice)
                        .put("l", new JSONArray().put(0).put(upload.slices.size() * 20 - 1));
                server.data.uploads.remove(request.param("id"));
                return StubServer.Reply.json(new JSONObject().put("success", 1).put("a", fyuse.id).put("c", fyuse.path()));
            }
        });
    }
}
