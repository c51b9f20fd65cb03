package fi.foyt.foursquare.api.entities;

/**
 * Stand-in for Foursquare's venue Location (fi.foyt foursquare-api, served by no registry): where a
 * venue is, and how far (in metres) from the place searched around.
 */
public class Location {
    private final Double lat;
    private final Double lng;
    private final Long distance;

    public Location(Double lat, Double lng, Long distance) {
        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Long getDistance() {
        return distance;
    }
}
