/*
 * Shows an explore web page with pull-to-refresh, and a search box that suggests hashtags or users
 * from a JSON API. onCreateView stores its views in static fields, then loads the explore URL
 * while an async status check chooses between showing the page and showing the nuts view. Text
 * edits and switch taps call searchForString, which numbers each request so that only the latest
 * response reaches parseResponse and fills ExploreSearchAdapter. Picking a suggestion, or tapping
 * a link inside the page, hands navigation to TabActivity.
 */
package com.beltevik.fyuse;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.log.LogIndicatorType;
import com.beltevik.fyuse.volley.cJsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreFragment extends Fragment {
    /**
     * The language of the default locale is read once, when the class is first loaded, so a later
     * language change is not seen until the process restarts.
     */
    private static final String URL = "https://www.app-host.example/api/explore_noscroll.html?lang=" + Locale.getDefault().getLanguage();
    /**
     * View references are static, so every instance shares them and each onCreateView replaces
     * them; the static showNuts, hideNuts and checkURLAsync rely on this.
     */
    private static WebView webView = null;
    private static SwipeRefreshLayout swipeLayout = null;
    // Flag for which search type we're performing
    private static boolean isSearchHash = false;
    // Number of the most recently sent search request
    private static int searchSeq = 0;
    // Wrapper
    private static LinearLayout wrapper = null;
    private static AutoCompleteTextView searchInput = null;
    private static ExploreSearchAdapter searchAdapter = null;
    private static TextView usersSwitch = null;
    private static TextView hashtagsSwitch = null;
    private static View selector_left = null;
    private static View selector_right = null;
    private static View searchSwitches = null;
    private static TabActivity activity = null;
    /**
     * Set from the "type" argument of each new page: "recent" gives the recent page, any other
     * type the popular one.
     */
    private static boolean isRecent = false;

    /**
     * With isRecent true the result is URL followed by "&type=recent"; otherwise it is the base
     * URL with only the lang parameter.
     */
    private static String getExploreURL() {
        return isRecent ? URL + "&type=recent" : URL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Check to see if this is recent mode:
        if (savedInstanceState == null || savedInstanceState.getString("type") == null) {
            // With no saved state, or saved state holding no type, the fragment arguments are read
            // instead, and both may be null.
            savedInstanceState = getArguments();
        }
        // Only the exact value "recent" gives recent mode; another type gives popular. A missing
        // or empty "type" leaves the flag as it was.
        if (savedInstanceState != null && savedInstanceState.getString("type") != null && !savedInstanceState.getString("type").isEmpty() ) {
            isRecent = savedInstanceState.getString("type").equals("recent");
        }

        // setting soft mode
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // inflating main view
        View mainView = inflater.inflate(R.layout.explore_view_3, container, false);

        // initializing
        selector_left = mainView.findViewById(R.id.selector_left);
        selector_right = mainView.findViewById(R.id.selector_right);
        activity = (TabActivity) getActivity();
        wrapper = (LinearLayout) mainView.findViewById(R.id.webview_wrapper);
        webView = (WebView) mainView.findViewById(R.id.webview_container);
        searchSwitches = mainView.findViewById(R.id.searchSwitches);
        hashtagsSwitch = (TextView) mainView.findViewById(R.id.hashtagsSwitch);
        usersSwitch = (TextView) mainView.findViewById(R.id.usersSwitch);

        // The switches stay hidden until the search box gains focus; the focus listener below
        // shows and hides them.
        searchSwitches.setVisibility(View.GONE);

        hashtagsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is set before exploreDoSwitch so the highlight matches it. The current
                // text is searched again in the new mode only when it has two or more characters,
                // the same threshold the text watcher uses.
                isSearchHash = true;
                exploreDoSwitch();
                if (searchInput.getText().length() > 1) {
                    searchForString(searchInput.getText().toString());
                }
            }
        });

        usersSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearchHash = false;
                exploreDoSwitch();
                if (searchInput.getText().length() > 1) {
                    searchForString(searchInput.getText().toString());
                }
            }
        });

        // initializing the auto complete for our search query
        searchInput = (AutoCompleteTextView) mainView.findViewById(R.id.searchInput);

        // default state of search on explore view
        exploreDoSwitch();

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchSwitches.setVisibility(View.VISIBLE);
                } else {
                    searchSwitches.setVisibility(View.GONE);
                    // Losing focus also hides the keyboard, so it does not stay open over the
                    // explore page.
                    hideSoftKeyboard();
                }
            }
        });

        searchAdapter = new ExploreSearchAdapter(getActivity(), R.layout.search_result);
        searchInput.setAdapter(searchAdapter);
        searchInput.addTextChangedListener(new TextWatcher() {

            // Every edit that leaves two or more characters sends a new request. Each response
            // replaces the whole suggestion list, and only the response to the latest request is shown.
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 1) {
                    searchForString(editable.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                hideSoftKeyboard();
                // isHash follows the list the adapter holds, not the isSearchHash switch, so the
                // action matches the suggestions actually shown.
                if (searchAdapter.isHash()) {
                    activity.segueWithString(searchAdapter.getItem(pos));
                } else {
                    activity.segueWithUser(searchAdapter.getUser(pos));
                }
            }
        });

        // initialize our web view
        webView.getSettings().setJavaScriptEnabled(true);
        // Caching is turned off and the existing cache is cleared, so every load and refresh
        // fetches the page from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.clearCache(true);
        // The client routes every link tap to TabActivity instead of loading it inside this view.
        webView.setWebViewClient(new PreventRunningWebClient());

        boolean bNetworkAvailable = isNetworkAvailable();
        if (bNetworkAvailable) {
            // The page stays invisible until the status check calls hideNuts; a failed check calls
            // showNuts instead.
            webView.setVisibility(View.INVISIBLE);
            checkURLAsync();
            webView.loadUrl(getExploreURL());

        } else {
            // wrapper is already set at this point, so showNuts can find the nuts view without any
            // network request.
            showNuts();
        }

        // initializing our swipe layout
        final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // if we've got network
                if (isNetworkAvailable()) {
                    checkURLAsync();
                    // reload our explore page
                    webView.loadUrl(getExploreURL());
                    // The spinner is turned off again by onPageFinished in
                    // PreventRunningWebClient.
                    swipeLayout.setRefreshing(true);
                } else {
                    showNuts();
                    // stop refreshing animation
                    swipeLayout.setRefreshing(false);
                }
            }
        };
        // The listener reads swipeLayout only when it runs, and by then this assignment has
        // happened.
        swipeLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(refreshListener);
        swipeLayout.setColorSchemeResources(R.color.g_COLOR_ORANGE, R.color.g_COLOR_NAVY, R.color.g_COLOR_ORANGE,
                R.color.g_COLOR_NAVY);

        return mainView;
    }

    /**
     * True only when an active network exists and reports itself connected. It needs an attached
     * activity, because getActivity is used without a null check.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Runs CheckWebPageStatusTask for the current explore URL on the shared thread pool, and its
     * result switches between the page and the nuts view. If the executor rejects the task, the
     * exception is swallowed and the visibility stays as it was.
     */
    private static void checkURLAsync() {
        try {
            new CheckWebPageStatusTask(getExploreURL(), new CheckWebPageStatusTask.CheckWebPageStatusListener() {
                @Override
                public void onResult(Boolean result) {
                    if (!result) {
                        showNuts();
                    } else {
                        hideNuts();
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * Static so that the status callback can call it. It does nothing before a view exists or when
     * the layout has no nuts view, and a null webView is absorbed by the catch.
     */
    public static void showNuts() {
        try {
            if (wrapper != null && wrapper.findViewById(R.id.nuts) != null) {
                wrapper.findViewById(R.id.nuts).setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Reverses showNuts under the same conditions.
     */
    public static void hideNuts() {
        try {
            if (wrapper != null && wrapper.findViewById(R.id.nuts) != null) {
                wrapper.findViewById(R.id.nuts).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {

        }
    }

    private class PreventRunningWebClient extends android.webkit.WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public void onPageFinished(WebView view, String url) {
            swipeLayout.setRefreshing(false);
        }

        /**
         * Returning true stops the WebView from loading any link itself. The link is parsed as a
         * URI and passed to segueWithURI, and a malformed string is dropped without opening
         * anything.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            hideSoftKeyboard();
            try {
                URI url = new URI(urlString);
                TabActivity activity = (TabActivity) getActivity();
                activity.segueWithURI(url);
            } catch (URISyntaxException e) {

            }
            return true;
        }
    }

    /**
     * Sends one search request whose path depends on isSearchHash. For example, "#sun" with
     * hashtags selected becomes the query "sun" on the data/trending/search path; with users
     * selected the user/search path is used.
     */
    private void searchForString(String query) {
        // Do some debug stuff.
        if (query.contains("#") && query.substring(0, 1).equals("#")) {
            query = query.substring(1, query.length());
            // A stripped query containing "123debug" clears the input, sets the debugger-user flag
            // in AppController and sends no request.
            if (query.contains("123debug")) {
                searchInput.setText("");
                AppController.getInstance().setDebuggerUser(true);
                hideSoftKeyboard();
                return;
            }
        }

        String encodedString;
        try {
            // The query is URL-encoded, so "a b" becomes "a+b". UTF-8 is a standard Java charset,
            // so the raw-query fallback is not expected to run.
            encodedString = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedString = query;
        }

        // Build URL
        String url = "https://www.app-host.example/api/1.1/";
        if (isSearchHash) {
            url += "data/trending/";
        } else {
            url += "user/";
        }
        url += "search?access_token=" + AppController.getInstance().getToken() + "&offset=0&query=" + encodedString;

        // Make request for JSON
        final int seq = ++searchSeq;
        cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // check for success status
                if (response != null && seq == searchSeq) {
                    parseResponse(response);
                }
            }
        }, new Response.ErrorListener() {

            // On failure the suggestion list keeps its previous contents.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Do nothing
            }
        }

        );

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq);
        // The logged text is the encoded form of the query.
        DLog.d("AppEvent", LogIndicatorType.FY_SEARCH_BAR.getMessage() + " type " + (isSearchHash ? "hashtag" : "user") + " text " + encodedString);
    }

    /**
     * Acts only when "success" is above zero. It tries a "tags" array first; when there is none,
     * getJSONArray throws and the catch reads "entries" as users instead. If an entry lacks
     * display, thumb or username, the exception goes to the outer catch, and the users already
     * added stay without a notifyDataSetChanged.
     */
    private void parseResponse(JSONObject response) {
        try {
            if (response.has("success") && response.getInt("success") > 0) {
                try {
                    JSONArray tags = response.getJSONArray("tags");

                    // clear empties both the hashtag list and the user list, so whichever kind is
                    // added next is the only kind present.
                    searchAdapter.clear();

                    int len = tags.length();
                    for (int i = 0; i < len; i++) {
                        searchAdapter.add(tags.getString(i));
                    }

                    searchAdapter.notifyDataSetChanged();
                } catch (JSONException jsE) {
                    searchAdapter.clear();

                    JSONArray entries = response.getJSONArray("entries");
                    int len = entries.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = (JSONObject) entries.get(i);
                        FeedUserItem user = new FeedUserItem();
                        user.setDisplayName(item.getString("display"));
                        user.setThumb(item.getString("thumb"));
                        user.setUserName(item.getString("username"));
                        searchAdapter.add(user);
                    }
                    searchAdapter.notifyDataSetChanged();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the window token of whichever view currently has focus; with no focused view there is
     * nothing to hide. It needs an attached activity.
     */
    private void hideSoftKeyboard() {
        Activity activity = getActivity();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Orange marks the active choice. The left selector belongs to users and the right one to
     * hashtags.
     */
    public void exploreDoSwitch() {
        if (isSearchHash) {
            hashtagsSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_ORANGE));
            usersSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_MEDIUM));
            selector_left.setVisibility(View.INVISIBLE);
            selector_right.setVisibility(View.VISIBLE);
        } else {
            usersSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_ORANGE));
            hashtagsSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_MEDIUM));
            selector_left.setVisibility(View.VISIBLE);
            selector_right.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart, onHiddenChanged and onResume all reset the action bar whenever the fragment
        // becomes visible.
        resumeWithVisibility();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            resumeWithVisibility();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visibility check stops a hidden fragment from taking over the shared action bar on
        // resume.
        if (this.isVisible()) {
            resumeWithVisibility();
        }
    }

    private void resumeWithVisibility() {
        TabActivity.setActionBarTitle(getResources().getString(R.string.m_MENU_EXPLORE));
        // Other buttons are hidden first, and then only the left one is shown again as a back
        // button.
        TabActivity.setActionBarHideButtons();

        // Add buttons
        TabActivity.actionBarLeftButton.setVisibility(View.VISIBLE);
        TabActivity.actionBarLeftButton.setImageResource(R.drawable.m_previous);
        TabActivity.actionBarLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is a shared static view, so a click can arrive after this fragment
                // has been detached.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator returnAnimator = null;
        try {
            // When popStackWithAnimation is off and this fragment is leaving, the duration is set
            // to 0 so it exits at once. If nextAnim names no animator resource, the
            // NotFoundException is caught and null is returned.
            returnAnimator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            if (!GlobalFlags.popStackWithAnimation && !enter) {
                returnAnimator.setDuration(0);
                return returnAnimator;
            }

        } catch (Resources.NotFoundException e) {
        }
        return returnAnimator;
    }

}
