package com.beltevik.fyuse.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the server stand-in: a fyuse's owner edits its description, visibility and place
 * (POST /api/1.1/data/edit), and the venue search the app's location screen makes
 * (GET /api/1.4/venues/search: the places known within 5 km of "ll", those whose name holds
 * "query", each with its distance in metres).
 */
class EditRoutes {

    private static final double MAX_DISTANCE = 5000;

    static void register(final StubServer server) {
        server.route("POST", "/api/1.1/data/edit", request -> {
            String user = FeedRoutes.viewer(server, request);
            synchronized (server.data) {
                for (Fyuse fyuse : server.data.fyuses) {
                    if (fyuse.id.equals(request.param("uid")) && fyuse.username.equals(user)) {
                        fyuse.description = request.param("desc");
                        fyuse.isPrivate = "0".equals(request.param("priv"));
                        String loc = request.param("loc");
                        boolean located = loc != null && !loc.isEmpty();
                        fyuse.address = located ? loc : null;
                        fyuse.latitude = located ? Double.valueOf(request.param("lat")) : null;
                        fyuse.longitude = located ? Double.valueOf(request.param("lon")) : null;
                        return StubServer.Reply.json(new JSONObject().put("success", 1));
                    }
                }
            }
            return StubServer.Reply.json(new JSONObject().put("success", 0).put("error", "no such fyuse of yours"));
        });

        server.route("GET", "/api/1.4/venues/search", request -> {
            String[] ll = request.param("ll").split(",");
            double lat = Double.parseDouble(ll[0]);
            double lng = Double.parseDouble(ll[1]);
            String query = request.param("query");
            List<JSONObject> found = new ArrayList<>();
            synchronized (server.data) {
                for (JSONObject venue : server.data.venues) {
                    long distance = Math.round(distance(lat, lng, venue.getDouble("lat"), venue.getDouble("lng")));
                    if (distance <= MAX_DISTANCE && (query == null
                            || venue.getString("name").toLowerCase().contains(query.toLowerCase()))) {
                        found.add(new JSONObject().put("name", venue.getString("name")).put("location",
                                new JSONObject().put("lat", venue.getDouble("lat")).put("lng", venue.getDouble("lng"))
                                        .put("distance", distance)));
                    }
                }
            }
            return StubServer.Reply.json(new JSONObject().put("venues", new JSONArray(found)));
        });
    }

    /** The distance in metres between two points on the earth (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
