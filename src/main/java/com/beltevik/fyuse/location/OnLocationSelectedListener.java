/*
 * Host callbacks: the tapped venue is delivered first, then the locations fragment asks to be
 * closed.
 */
package com.beltevik.fyuse.location;

import fi.foyt.foursquare.api.entities.CompactVenue;

public interface OnLocationSelectedListener {

    public void onLocationSelected(CompactVenue venue);
    
    public void backFromLocations(NearbyLocationsFragment likesFragment);

}
