package fi.foyt.foursquare.api.entities;

/**
 * Stand-in for Foursquare's CompactVenue (fi.foyt foursquare-api, served by no registry): a venue
 * found near a place, its name and its location. Filled by the code that searches venues.
 */
public class CompactVenue {
    private final String name;
    private final Location location;

    public CompactVenue(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
