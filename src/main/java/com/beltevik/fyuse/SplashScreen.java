package com.beltevik.fyuse;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.log.LogIndicatorType;
import com.beltevik.fyuse.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Launch screen with a bundled splash image. TabActivity opens when the first feed page arrives or
 * fails, or after a fixed delay.
 */
public class SplashScreen extends Activity {

	// Splash screen timer
	private static final int SPLASH_TIME_OUT_WHEN_FETCHING = 3000;
	private static final int SPLASH_TIME_OUT_IF_NEW_USER = 1000;

	private static final String TAG = "SplashScreen";
	private static Bitmap bmp;
	private static ImageView imageView;

	private final static Handler mHandler = new Handler();

	/**
	 * Stays 0 unless a feed fetch began. The timeout log uses it to tell the two cases apart.
	 */
	private static long startTime = 0;

	/**
	 * The task running to start the TabActivity.
	 */
	private final Runnable startTabActivityRunnable = new Runnable() {
		@Override
		public void run() {
			// Log the timeout if a fetch was started.
			if(startTime > 0) {
				DLog.i(TAG, "Splash screen fetch timeout after " + SPLASH_TIME_OUT_WHEN_FETCHING);
			}
			startTabActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The last session's log is archived and sent, and this session's log starts.
		LogUtils.sendLog(false);
		LogUtils.restartLogging();

		DLog.d("AppEvent", LogIndicatorType.FY_APP_STARTED.getMessage());

		setContentView(R.layout.splash_activity);

		setStatusBarColor();

		imageView= (ImageView) findViewById(R.id.splashImage);
		InputStream ims;
		try {
			ims = getAssets().open("splash.png");
			// load image as Drawable
			bmp = BitmapFactory.decodeStream(ims);
			imageView.setImageBitmap(bmp);
		}
		catch (IOException ex) {}


		// Logged-in users get 3000 ms for the first feed page to arrive. Others wait 1000 ms, with
		// no fetch.
		if(AppController.isLogged()){
			// Fetch first feed request
			startTime = System.currentTimeMillis();
			getFyuses(getURL_FEED());
		}

		// Start the TabActivity
		mHandler.postDelayed(startTabActivityRunnable,
				AppController.isLogged() ? SPLASH_TIME_OUT_WHEN_FETCHING : SPLASH_TIME_OUT_IF_NEW_USER);
		// Makes sure all the native libraries are initialized before starting the main activity
		System.loadLibrary("openh264");
		// Both native libraries are loaded before onCreate returns.
		System.loadLibrary("vislib_jni");
	}


	private void startTabActivity(){
		// Once handed over (or left), a late feed reply or timeout starts nothing more.
		if(isFinishing()) return;
		Intent i = new Intent(getApplicationContext(), TabActivity.class);
		startActivity(i);
		finish();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarColor(){
		if(Build.VERSION.SDK_INT > 19) {
			Window w = getWindow();
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
			w.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(getResources().getColor(R.color.g_COLOR_NAVY_SAVED));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(startTabActivityRunnable);
		// bmp is static; recycling it on destroy frees the splash pixels.
		if(bmp!=null) {
			if (!bmp.isRecycled())
				bmp.recycle();
		}
		super.onDestroy();
	}


	/**
	 * Get the URL for the fetch request.
	 *
	 * @return The URL String
	 */
	private String getURL_FEED(){
		// Example with featured hidden and reported shown:
		// ...?length=12&nofeat=1&rep=1&offset=0&access_token=<token>. Needs getMe() to return a
		// user.
		String nofeat = !AppController.getInstance().getShowFeaturedKey() ? "&nofeat=1" : "", rep = AppController.getInstance()
				.getShowReportedKey() ? "&rep=1" : "";
		String BASE_URL = "https://feed.example/api/1.4/data";
		String temp = BASE_URL + "?length=" + 12 + nofeat + rep;
		temp += "&offset=" + 0;
		Me me = AppController.getMe();
		temp += "&access_token=" + me.getToken();
		return temp;
	}

	/**
	 * Gets the first set of fyuses
	 * @param url
     */
	private void getFyuses(String url){

		// "&q=2" is appended after the access token.
		JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url + "&q=2", null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// A null response leaves the pending timeout to start TabActivity.
						// Otherwise the response is stored for later use.
						if(response!=null){
							DLog.i(TAG, "Splash screen fetch took: " + (System.currentTimeMillis() - startTime));
							AppController.firstFeedResponse = response;
							mHandler.removeCallbacks(startTabActivityRunnable);
							startTabActivity();
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mHandler.removeCallbacks(startTabActivityRunnable);
				startTabActivity();

			}
		});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonReq);



	}
}
