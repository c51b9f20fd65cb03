package com.beltevik.fyuse.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltevik.fyuse.R;
import com.beltevik.fyuse.util.LocationUtils;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.List;

/**
 * The venues found near a place, a row each: the venue's name and how far it is.
 */
public class LocationsAdapter extends ArrayAdapter<CompactVenue> {

    public LocationsAdapter(Context context, List<CompactVenue> venues) {
        super(context, R.layout.location_item, venues);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.location_item, parent, false);
        CompactVenue venue = getItem(position);
        ((TextView) row.findViewById(R.id.locationName)).setText(LocationUtils.getLocationDisplayName(venue));
        ((TextView) row.findViewById(R.id.locationDistance)).setText(venue.getLocation().getDistance() + " m");
        return row;
    }
}
