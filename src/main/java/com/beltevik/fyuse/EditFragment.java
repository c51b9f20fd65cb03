/*
 * Lets the user edit an existing item's description, public/private visibility and location, and
 * posts the result to the server. onCreateView reads a FyuseDescriptor from the fragment arguments
 * and fills the views from it. Edits are kept in the fragment's fields until save. The location
 * flow runs from a bottom dialog to either the descriptor's own coordinates or a device location
 * fix delivered over the event bus, and from there to NearbyLocationsFragment. A chosen venue
 * comes back through onLocationSelected, which updates the pending address and coordinates and the
 * shown name.
 */
package com.beltevik.fyuse;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.location.EventLocationRetrieved;
import com.beltevik.fyuse.location.FyuseLocationService;
import com.beltevik.fyuse.location.NearbyLocationsFragment;
import com.beltevik.fyuse.util.LocationUtils;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditFragment extends Fragment  {
	
	Activity activity;
	
	String DEBUG_TAG = "EditFragment";
	private final boolean VERBOSE = false;

	ImageView changeIcon; 
	
	TextView locationName;
	LatoTextView changeLocation;
	
	/**
	 * Pending location to save: seeded from the descriptor in handleLocationUI, replaced or
	 * cleared by onLocationSelected, and sent by updateInfo.
	 */
	private String address ;
	private Double lat;
	private Double lng;
	
	private CompactVenue location;

	private FyuseLocationService fyuseLocationService;



	FyuseDescriptor fyuseDescriptor; 
	
	/**
	 * Mirrors the switch; it is the inverse of the descriptor's isPrivate flag.
	 */
	private boolean isPublic = true;

	private EditText descriptionView;
	private View view;
	private View saveBtn;

	
	@Override
	public void onStart() {
		super.onStart();
		// Registration is paired with onStop, so the bus holds this fragment and delivers onEvent
		// only between start and stop.
		AppController.eventBus.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AppController.eventBus.unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		activity = getActivity();
		
		view  = inflater.inflate(R.layout.edit_view, container, false);
		Bundle bundle= this.getArguments();
		
		if (bundle!=null){
			@SuppressWarnings("unused")
			String id = bundle.getString("id");
			// The rest of this method dereferences fyuseDescriptor without a check, so the
			// arguments are expected to carry it under "FyuseDescriptor".
			fyuseDescriptor = (FyuseDescriptor) bundle.getSerializable("FyuseDescriptor");
		}
		
		View backBtn = view.findViewById(R.id.backBtn);
		saveBtn = view.findViewById(R.id.saveBtn);
		
		VolleyImageView imgView = (VolleyImageView) view.findViewById(R.id.thumbImg);
		imgView.setImageBitmap(fyuseDescriptor.thumb.bitmap);
        descriptionView = (EditText) view.findViewById(R.id.description);
        final TextView remaining = (TextView) view.findViewById(R.id.remaining);
        descriptionView.setText(fyuseDescriptor.status);
      	// Shows the maximum length minus the current length. For example, with a maximum of 140
      	// and a 40-character status, it shows 100.
      	remaining.setText(String.format(getResources().getString(R.string.m_UPLOAD_CHAR_REMAINING), getResources().getInteger(R.integer.MAX_NUMBER_CHARACTERS)-descriptionView.getText().length()));
      	// Single-line mode makes the keyboard show the Done action instead of a newline. setLines
      	// and turning off horizontal scrolling still let the text wrap over up to ten visible
      	// lines.
      	descriptionView.setSingleLine(true);
		descriptionView.setLines(10);
		descriptionView.setHorizontallyScrolling(false);
		descriptionView.setImeActionLabel(getString(R.string.m_DONE), 0);
        descriptionView.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            // Recomputes the remaining count on every edit in the same way as the initial value,
            // so it can go negative when the text exceeds the maximum.
            public void afterTextChanged(Editable s) {    
            	if (remaining != null) {
            		remaining.setText(String.format(getResources().getString(R.string.m_UPLOAD_CHAR_REMAINING), getResources().getInteger(R.integer.MAX_NUMBER_CHARACTERS)-s.length()));
            	}
            }
        });   
        ComponentUtils.setTextColors(getActivity(), descriptionView, false); 
		
		
        backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Leaves without saving; pending edits held in the fields are discarded.
				getFragmentManager().popBackStackImmediate();
			}
		});
        
        
        Switch pubSwitch = (Switch) view.findViewById(R.id.pubSwitch);
        isPublic = !fyuseDescriptor.isPrivate;
        pubSwitch.setChecked(isPublic);
        pubSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isPublic = isChecked; 
			}
		   }); 
        
        saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateInfo(); 
			}
		});
        
       
        ComponentUtils.setupUI(getActivity(), view);    
         
        
        this.handleLocationUI(view); 

		return view; 
	}
	
	
	// sends the edited description, visibility and location to the server
	private void updateInfo()
	{
		

	  	
    	// The access token goes in the query string, while the edited values go in the POST body
    	// built by getParams.
    	String url = "https://www.photo-app.example/api/1.1/data/edit" + "?access_token=" + AppController.getInstance().getToken();
    	Response.Listener<String> listener = new Response.Listener<String>() {
    		@Override
    		public void onResponse(String response) {
    			// A null response is ignored. A body without an integer "success" key makes getInt
    			// throw, and that is only printed, so no toast appears in that case.
    			if (response != null){
    				try {
    					JSONObject res = new JSONObject(response);
    					if (res.getInt("success") <= 0) {
    						Toast.makeText(AppController.getInstance().getApplicationContext(), R.string.m_EDIT_FAILED, Toast.LENGTH_LONG).show();
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	};
    	Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override 
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(AppController.getInstance().getApplicationContext(), R.string.m_EDIT_FAILED, Toast.LENGTH_LONG).show();
			}
    	};

    	StringRequest jsonReq = new StringRequest(Request.Method.POST, url, listener,
                errorListener) {

            @Override
            protected Map<String, String> getParams() {
           	 Map<String, String> params = new HashMap<String, String>();
           	 	params.put("uid", fyuseDescriptor.fyuseId); 
				params.put("desc", descriptionView.getText().toString());
				params.put("priv",isPublic ? "1" : "0");
				params.put("loc",(address != null ? address : ""));
				params.put("lat",(lat != null ? lat.toString() : ""));
				params.put("lon",(lng != null ? lng.toString() : ""));
            	
                return params;
            }

        };
        
        
        // The descriptor is updated right away rather than in the response listener, so the edit
        // shows locally whatever the server answers; a failure is told in a toast.
        AppController.getInstance().addToRequestQueue(jsonReq);
		
		fyuseDescriptor.isPrivate  = ! isPublic;
		fyuseDescriptor.status = descriptionView.getText().toString();
		// A cleared location is stored on the descriptor as "-" rather than null.
		if(address!=null){
			fyuseDescriptor.setAddress(address); 
		}else{
			fyuseDescriptor.setAddress("-");
		}
		// Flags the shared controller that data changed, so other screens can tell they should
		// reload.
		AppController.getInstance().setCommentsChanged(true);
		afterUpdating(fyuseDescriptor);
		this.hideKeyboard();
		// Unlike the back button, this pops asynchronously, after hiding the keyboard.
		getFragmentManager().popBackStack();		
	}
	
	
	/**
	 * Does nothing here; a subclass can override it to react to the updated descriptor before the
	 * fragment is popped.
	 */
	protected void afterUpdating(FyuseDescriptor desc){
		
	}
	
	private void hideKeyboard(){
		ComponentUtils.hideSoftKeyboard(getActivity());
	}

	//Location 
	
	private void handleLocationUI(View rootView){
		
		locationName = (TextView) rootView.findViewById(R.id.location); 
		// Copies the descriptor's location into the pending fields, so later choices change only
		// these until save.
		this.address = fyuseDescriptor.getAddress(); 
		this.lat = fyuseDescriptor.getLatitude();  
		this.lng = fyuseDescriptor.getLongitude(); 
		
		this.refreshLocationName(); 
		

		changeIcon = (ImageView) rootView.findViewById(R.id.changeIcon); 
		changeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLocationOptions(); 
			}
		});
		changeLocation = (LatoTextView) rootView.findViewById(R.id.changeLocation);		

		changeLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLocationOptions(); 
			}
		});
	} 
	
	private boolean fyuseHasLocations(){
		// Checks null first because the comparison with 0.0 unboxes the Double. A latitude of
		// exactly 0.0 is treated as having no location.
		return this.lat!=null && this.lat!=0.0; 
	}
	
	// this dialog appears when the user taps one of the location change controls
	private void showLocationOptions() {
		
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.location_options);
		dialog.setCancelable(true);    	
		// Not focusable, so the dialog does not take keyboard focus from the fragment's window.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
    			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		final View closeBtn = dialog.findViewById(R.id.closeBtn);
		final View removeLocation = dialog.findViewById(R.id.removeLocation);
		final View selectLocation = dialog.findViewById(R.id.selectLocation);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {					
				dialog.cancel();									
			}
		});
		removeLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing only resets the pending fields and the shown name; the server sees it
				// only after save.
				onLocationSelected(null);
				dialog.dismiss(); 
			}
		});
		selectLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss(); 
				
				// With stored coordinates, nearby venues are searched around them. Otherwise a
				// device location fix is requested, and its result arrives in onEvent.
				if(fyuseHasLocations()){
					Bundle bundle = new Bundle();
					bundle.putString("latitude", String.valueOf(fyuseDescriptor.getLatitude()));
					bundle.putString("longitude", String.valueOf(fyuseDescriptor.getLongitude()));
					NearbyLocationsFragment newFragment = new NearbyLocationsFragment();
					newFragment.setArguments(bundle);
					ComponentUtils.transactionToFragment(newFragment, getActivity(), "locations"); 
				}else{	
					fyuseLocationService = new FyuseLocationService(getActivity());
					// call to the location service 
					fyuseLocationService.startUpdates();
					// the location results comes from the  public void onEvent(EventLocationRetrieved event) method. 
				}
			}
		});
		dialog.show();
		// Applied after show: the window attributes are copied, then the width is set to full
		// screen and the height to its content, so the dialog spans the bottom edge.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		lp.copyFrom(window.getAttributes());			
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;		
		window.setAttributes(lp);
	}

	/**
	 * Takes one reading from the service, stops its updates, and then either opens the nearby list
	 * at that position or shows the location-settings toast.
	 */
	private void getPositionAndGoToLocations(FyuseLocationService fyuseLocationService ){
		Location location = fyuseLocationService.getCurrentLocation();
		fyuseLocationService.stopUpdates();
		if (location != null) {
			Bundle bundle = new Bundle();
			bundle.putString("latitude", String.valueOf(location.getLatitude()));
			bundle.putString("longitude", String.valueOf(location.getLongitude()));
			NearbyLocationsFragment newFragment = new NearbyLocationsFragment();
			newFragment.setArguments(bundle);
			ComponentUtils.transactionToFragment(newFragment, getActivity(), "locations");
		} else {
			Toast toast = Toast.makeText(AppController.getInstance().getApplicationContext(), getString(R.string.m_LOCATION_SETTINGS), Toast.LENGTH_SHORT);
			toast.show();
		}

	}

		// this method receives the event when the location is found. 
		public void onEvent(EventLocationRetrieved event) {
			// Stops and drops the service so no further updates run after the first result.
			Location location = event.locationInfo;
			if (fyuseLocationService != null) {
				fyuseLocationService.stopUpdates();
				fyuseLocationService = null;
			}
			if (location != null) {
				Log.i(DEBUG_TAG, event.locationInfo.getLatitude() + " " + event.locationInfo.getLongitude() + " from: " + event.source);
			}
			// A null location means no fix was found, and the user is pointed to location
			// settings. A fix opens NearbyLocationsFragment centred on it.
			if (location != null) {
				Bundle bundle = new Bundle();
				bundle.putString("latitude", String.valueOf(location.getLatitude()));
				bundle.putString("longitude", String.valueOf(location.getLongitude()));
				NearbyLocationsFragment newFragment = new NearbyLocationsFragment();
				newFragment.setArguments(bundle);
				ComponentUtils.transactionToFragment(newFragment, getActivity(), "locations");
			} else {
				Toast toast = Toast.makeText(AppController.getInstance().getApplicationContext(), getString(R.string.m_LOCATION_SETTINGS), Toast.LENGTH_SHORT);
				toast.show();
			}
			
		}

	
	private void refreshLocationName(){
		// Posting to the UI thread lets this be called from callbacks that may run off the main
		// thread. It relies on activity, set in onCreateView, so it must not run before that.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 // Both null and empty addresses show the not-available text.
				 if (address != null && !address.isEmpty()) {
					 locationName.setText(address);
				 } else {
					 locationName.setText(getString(R.string.m_NOT_AVAILABLE));
				 }
			}
		});
	}
	
	public void onLocationSelected(CompactVenue location) {
		this.location = location; 
		
		// Null means the location was removed, so all three pending values are cleared.
		if (location == null) {
			this.address = null;
			this.lat=null; 
			this.lng=null;
		} else if(location.getLocation() != null){
			this.address = LocationUtils.getLocationDisplayName(location);
			this.lat=location.getLocation().getLat();  
			this.lng=location.getLocation().getLng();
		}
		this.refreshLocationName(); 
	}

}
