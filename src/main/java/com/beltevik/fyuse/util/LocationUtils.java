package com.beltevik.fyuse.util;

import com.beltevik.fyuse.DLog;

import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.Location;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Venues near a place, for the location of a fyuse (NearbyLocationsFragment, EditFragment).
 */
public class LocationUtils {

    private static final String TAG = "LocationUtils";
    private static final String VENUES_URL = "https://www.app.example/api/1.4/venues/search";

    /**
     * The venues around ll ("lat,lng"), those whose name holds query when one is given; each with
     * its distance in metres. Runs on the calling thread: call it off the main thread.
     */
    public static CompactVenue[] searchVenues(String ll, String query) throws Exception {
        String url = VENUES_URL + "?ll=" + URLEncoder.encode(ll, "UTF-8");
        if (query != null) {
            url = url + "&query=" + URLEncoder.encode(query, "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                DLog.e(TAG, "venue search answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            JSONArray venues = new JSONObject(body.toString("UTF-8")).getJSONArray("venues");
            CompactVenue[] result = new CompactVenue[venues.length()];
            for (int i = 0; i < venues.length(); i++) {
                JSONObject venue = venues.getJSONObject(i);
                JSONObject location = venue.getJSONObject("location");
                result[i] = new CompactVenue(venue.getString("name"), new Location(location.getDouble("lat"),
                        location.getDouble("lng"), location.getLong("distance")));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The venues nearest first.
     */
    public static CompactVenue[] bubbleSort(CompactVenue[] venues) {
        for (int i = 0; i < venues.length - 1; i++) {
            for (int j = 0; j < venues.length - 1 - i; j++) {
                if (venues[j].getLocation().getDistance() > venues[j + 1].getLocation().getDistance()) {
                    CompactVenue swap = venues[j];
                    venues[j] = venues[j + 1];
                    venues[j + 1] = swap;
                }
            }
        }
        return venues;
    }

    /**
     * The name a venue is shown and stored under.
     */
    public static String getLocationDisplayName(CompactVenue venue) {
        return venue.getName();
    }
}
