/*
 * Shows Foursquare venues near a latitude and longitude and hands the one the user taps to the
 * host activity. Coordinates come from the fragment arguments, from location events on the app
 * event bus while the fragment is started, or from updateWithBetterResults. Each of these ends in
 * getLocations, which starts a background GetVenuesTask with the current search text. The task
 * reads the shared latitude and longitude fields when it runs and sorts the venues. Back on the UI
 * thread, it refills likeItems, the list the adapter reads. The host activity must implement
 * OnLocationSelectedListener.
 */
package com.beltevik.fyuse.location;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.ClearableAutoCompleteTextView;
import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.LatoTextView;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.feed.ListView;
import com.beltevik.fyuse.util.LocationUtils;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NearbyLocationsFragment extends Fragment{

	private static final String TAG = NearbyLocationsFragment.class.getSimpleName();
	private final boolean VERBOSE = true;

	private OnLocationSelectedListener mListener;
	private ClearableAutoCompleteTextView searchInput;

	private LocationsAdapter likesListAdapter;
	private List<CompactVenue> likeItems;
	private ListView likesListView;
	private ProgressBar progress;
	private LatoTextView info;
	private ImageView backBtn;
	/**
	 * Zero in both latitude and longitude means no location yet; getLocations then shows the
	 * unknown-location message instead of searching.
	 */
	private double latitude = 0;
	private double longitude = 0;

	/**
	 * The search in flight, kept so a newer search can cancel it; only one is tracked at a time.
	 */
	private GetVenuesTask task;

	/**
	 * Time in milliseconds of the previous location event, used by onEvent to throttle searches;
	 * starting at zero lets the first event always search.
	 */
	private long lastLocationRetrieved = 0;
    private View view;


    public NearbyLocationsFragment() {}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means onEvent only receives location
		// updates while the fragment is started.
		AppController.eventBus.register(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG,"onStop");
		AppController.eventBus.unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments carry the coordinates as strings. A missing key makes parseDouble throw,
        // which is caught. If latitude parses but longitude fails, latitude keeps its new value
        // and longitude stays 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                latitude = Double.parseDouble(bundle.getString("latitude"));
                longitude = Double.parseDouble(bundle.getString("longitude"));
            } catch (Exception e) {
                DLog.e(TAG, "retrieved wrong location fields[" + latitude + ", " + longitude + "]");
            }
        }

		view = inflater.inflate(R.layout.locations_view, container, false);


        backBtn = (ImageView)view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ComponentUtils.hideSoftKeyboard(getActivity());
                // The pop runs synchronously, after the keyboard is hidden.
                getFragmentManager().popBackStackImmediate();
            }
        });

        progress = (ProgressBar)view.findViewById(R.id.progress);
        info = (LatoTextView)view.findViewById(R.id.info);
        likesListView = (ListView) view.findViewById(R.id.locationsList);

		// GetVenuesTask clears and refills this same list instance behind the adapter, so it must
		// not be replaced once the adapter is created.
		likeItems = new ArrayList<>();

		likesListAdapter = new LocationsAdapter(getActivity(), likeItems);

		likesListView.setAdapter(likesListAdapter);
        final Activity activity = getActivity();
		likesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				CompactVenue item = (CompactVenue) likesListView.getItemAtPosition(position);

				DLog.d("Location", "selected " + item);
				// Without a listener a tap only hides the keyboard. With one, the venue is
				// delivered before backFromLocations, so the host already has the selection when
				// it closes this screen.
				if (mListener != null) {
					mListener.onLocationSelected(item);
					mListener.backFromLocations(NearbyLocationsFragment.this);
				}
                ComponentUtils.hideSoftKeyboard(activity);
			}
		});

		configureSearch();

		// Searches at once if the arguments gave a location; otherwise this shows the waiting
		// state until an event arrives.
		getLocations();
		return view;
	}

    private void configureSearch(){

        searchInput = (ClearableAutoCompleteTextView) view.findViewById(R.id.searchInput);
        // The search box gets its own adapter over a separate empty list, not likeItems.
        searchInput.setAdapter(new LocationsAdapter(getActivity(),new ArrayList<CompactVenue>()));

        TextView cancelTextView = (TextView)view.findViewById(R.id.cancel);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.clear();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                DLog.d("afterTextChanged", "text " + s);
                // Every edit restarts the search with the new text; getLocations cancels the
                // search still running first.
                currentQuery = s.toString();
                getLocations();
            }
        });
    }

	@Override
	public void onAttach(Activity activity) {
		try {
			// Attaching fails with a ClassCastException naming the activity if it does not
			// implement OnLocationSelectedListener.
			mListener = (OnLocationSelectedListener ) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLocationSelectedListener");
		}
		super.onAttach(activity);
	}

	/**
	 * Latest search text; null or empty means a search without a query.
	 */
	private String currentQuery;

	private void getLocations(){

        String querry = null;
        DLog.d("Location ", "getLocations [" + latitude + ", " + longitude +"]");
        // Both exactly 0 counts as no location: the message and spinner stay visible and no task
        // starts.
        if (longitude == 0 && latitude == 0) {
            info.setText(R.string.m_FYUSE_LOCATION_UNKNOWN);
            info.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
        } else {
            if(task != null) {
                // cancel(true) may interrupt the running search, and a cancelled AsyncTask does
                // not reach onPostExecute, so an older query's results cannot overwrite newer
                // ones.
                task.cancel(true);
                task = null;
            }

            // The query is fixed here, while the coordinates are read later, when the task runs.
            task = new GetVenuesTask(TextUtils.isEmpty(currentQuery) ? querry : currentQuery);
            // THREAD_POOL_EXECUTOR lets the search start without waiting behind AsyncTasks queued
            // on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}

	public void onEvent(EventLocationRetrieved e){

        // Coordinates are stored on every event, but a search starts only if more than 2500 ms
        // passed since the previous event, not the previous search. With events at 0, 1000, 3000
        // and 6000 ms, the first searches, 1000 and 3000 are each within 2500 ms of the one before
        // and skip, and 6000 searches with the latest coordinates.
        this.latitude = e.locationInfo.getLatitude();
        this.longitude = e.locationInfo.getLongitude();
		Log.i(TAG, e.locationInfo.getLatitude() + " " + e.locationInfo.getLongitude() + " from: " + e.source);

		if(System.currentTimeMillis() - lastLocationRetrieved > 2500){
			getLocations();
		}
		lastLocationRetrieved = System.currentTimeMillis();
	}

    /**
     * Sets the coordinates and searches at once, without the event throttle.
     */
    public void updateWithBetterResults(double latitude,double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
        getLocations();
    }

    /**
     * An inner class, so it can read the fragment's coordinates and views. onPreExecute and
     * onPostExecute run on the UI thread, doInBackground on a pool thread.
     */
    class GetVenuesTask extends AsyncTask<Void, Void, List<CompactVenue>> {

        private String querry;

        public GetVenuesTask(String querry){
            this.querry = querry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shows only when the list is empty, so a refresh keeps the current
            // results on screen until new ones arrive.
            if(likeItems == null || likeItems.size() == 0) {
                progress.setVisibility(View.VISIBLE);
                info.setVisibility(View.GONE);
            }
        }
        @Override
        protected List<CompactVenue> doInBackground(Void... voids) {
            try {
                // Sends the coordinates as one "latitude,longitude" string, for example 12.5 and
                // -3.25 become "12.5,-3.25".
                CompactVenue[] venues = LocationUtils.searchVenues(latitude + "," + longitude, querry);

                // No result becomes an empty list, which onPostExecute shows as the
                // unknown-location message.
                if(venues == null){
                    return new ArrayList<>();
                }

                if(venues.length > 0){

                    if(venues.length > 1) {
                        // Sorting is skipped for a single venue; the loop below logs each venue
                        // with its distance.
                        venues = LocationUtils.bubbleSort(venues);
                    }
                    for(int i = 0; i<venues.length;i++){
                        CompactVenue v = venues[i];
                        Log.d("LOCATION", i+": "+ LocationUtils.getLocationDisplayName(v)+" "+v.getLocation().getDistance());
                    }
                }

                // Arrays.asList wraps the array as a fixed-size list; onPostExecute copies it into
                // likeItems.
                return Arrays.asList(venues);

            } catch (Exception e) {
                // Any failure, including one from the search call, yields an empty list instead of
                // an error.
                e.printStackTrace();
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<CompactVenue> result) {

            progress.setVisibility(View.GONE);
            // likeItems is cleared and refilled in place; an empty result shows the
            // unknown-location message.
            if(likeItems != null) {
                likeItems.clear();
                likeItems.addAll(result);
                if (likeItems.size() == 0) {
                    info.setText(R.string.m_FYUSE_LOCATION_UNKNOWN);
                    info.setVisibility(View.VISIBLE);
                } else {
                    info.setVisibility(View.GONE);
                }
            }else{
                info.setText(R.string.m_FYUSE_LOCATION_UNKNOWN);
                info.setVisibility(View.VISIBLE);
            }
            if(likesListAdapter != null){
                // Must follow the list change so the ListView redraws from the new contents.
                likesListAdapter.notifyDataSetChanged();
            }
        }
    }
	
}
