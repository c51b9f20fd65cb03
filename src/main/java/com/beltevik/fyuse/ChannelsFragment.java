/*
 * Explore screen: a pull-to-refresh grid of featured channels, a list of ongoing uploads, entry
 * points to recent and popular explore pages, and a search bar that suggests hashtags or users.
 * Every view and piece of state lives in a static field, so each onCreateView rebinds them and
 * static helpers can reach them from network callbacks. Channel data flows from fetchChannels
 * through a Volley request and parseJSONChannels into the shared items list that ChannelsAdapter
 * reads. Search text flows from searchForString through a request and parseResponse into
 * ChannelsSearchAdapter. resumeWithVisibility restores the search state, rebinds uploads and
 * fetches channels.
 */
package com.beltevik.fyuse;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.events.UploadEvent;
import com.beltevik.fyuse.feed.AListView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.log.LogIndicatorType;
import com.beltevik.fyuse.volley.cJsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment to display channels
 */
public class ChannelsFragment extends Fragment {

    private static View v;
    static AListView uploadsList;
    private static ScrollView channelsScrollView;
    private static View topPadding;
    private static ArrayList<ChannelItem> items = new ArrayList<ChannelItem>();
    private static ChannelsAdapter channelsAdapter;
    /**
     * Read only by parseJSONChannels; while it is 0, each successful fetch clears the grid list
     * before refilling it, so a refresh replaces the old items instead of appending to them.
     */
    private static int offset = 0;
    /**
     * Page size requested by each channel fetch.
     */
    private static final int length = 24;
    private static SwipeRefreshLayout swipeLayout;
    private static TextView hashtagsSwitch, usersSwitch;
    private static ClearableAutoCompleteTextView searchInput;
    private static ChannelsSearchAdapter searchAdapter;
    /**
     * Search mode: true queries trending hashtags and false queries users; it also decides which
     * switch exploreDoSwitch highlights.
     */
    private static boolean isSearchHash = false;
    private static View searchSwitches, search_tutorial;
    static UploadListAdapter uploadListAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // then set layout for this fragment

        v = inflater.inflate(R.layout.channels_fragment, container, false);

        uploadsList = (AListView) v.findViewById(R.id.uploadsList);
        uploadsList.setVisibility(View.VISIBLE);

        // The upload list is attached here to AppController's upload items; resumeWithVisibility
        // rebinds the same adapter to later views.
        uploadListAdapter = new UploadListAdapter(getActivity(), AppController.getUploadItems());
        uploadsList.setAdapter(uploadListAdapter);

        channelsScrollView = (ScrollView) v.findViewById(R.id.channelsScrollView);

        // The GRID
        GridView channels_grid_view = (GridView) v.findViewById(R.id.channels_grid_view);
        // The adapter gets the same static items list that parseJSONChannels changes, so
        // notifyDataSetChanged there is enough to redraw the grid.
        channelsAdapter = new ChannelsAdapter(getActivity(), items);      // Defines the view and adapter being used
        channels_grid_view.setAdapter(channelsAdapter);


        // Switches and stuff
        searchSwitches = v.findViewById(R.id.searchSwitches);
        search_tutorial = v.findViewById(R.id.search_tutorial);

        hashtagsSwitch =(TextView)v.findViewById(R.id.hashtagsSwitch);
        usersSwitch = (TextView)v.findViewById(R.id.usersSwitch);
        topPadding = v.findViewById(R.id.topPadding);

        // Each switch sets the mode, restyles both switches and, when at least two characters are
        // typed, reruns the current query in the new mode.
        hashtagsSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View paramView) {

                isSearchHash = true;
                exploreDoSwitch();

                if (searchInput.getText().length() > 1) {

                    searchForString(searchInput.getText().toString());

                }

            }
        });

        usersSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {

                isSearchHash = false;
                exploreDoSwitch();

                if (searchInput.getText().length() > 1) {

                    searchForString(searchInput.getText().toString());

                }

            }
        });

        // The search bar
        searchInput = (ClearableAutoCompleteTextView) v.findViewById(R.id.searchInput);
        // Styles the switches for the current mode before any listener has run.
        exploreDoSwitch();
        // Gaining focus opens the search UI and refreshes results for text already typed; losing
        // focus closes the UI.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {

                    showSearchUI();

                    if (searchInput.getText().length() > 1)
                        searchForString(searchInput.getText().toString());

                } else {

                    hideSearchUI();

                }

            }
        });

        // Tapping the tutorial overlay closes the search
        search_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                hideSearchUI();

            }
        });

        // A tap also opens the search UI, which covers a field that already has focus and so gets
        // no focus change.
        searchInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                showSearchUI();

                if (searchInput.getText().length() > 1) {

                    searchForString(searchInput.getText().toString());

                }
            }
        });

        searchAdapter = new ChannelsSearchAdapter(getActivity(), R.layout.search_result);
        searchInput.setAdapter(searchAdapter);

        // Do auto complete
        searchInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Searches on every edit once the text has two or more characters; shorter text sends
            // nothing and leaves the previous suggestions in place.
            public void afterTextChanged(Editable s) {
                if (s.length() > 1) {

                    searchForString(s.toString());

                }

            }
        });

        // The static ChannelsSearchAdapter.isHash() decides whether the chosen row is a hashtag
        // string or a user record, and that picks the TabActivity segue.
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                hideSoftKeyboard();
                if (ChannelsSearchAdapter.isHash()) {
                    ((TabActivity) getActivity()).segueWithString(searchAdapter.getItem(index));
                } else {
                    ((TabActivity) getActivity()).segueWithUser(searchAdapter.getUser(index));
                }
            }
        });

        // Make grid refreshable
        SwipeRefreshLayout.OnRefreshListener refreshListener;
        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pulling down refetches the first page of channels; parseJSONChannels stops the
                // spinner when the reply arrives.
                fetchChannels();

            }
        };

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(refreshListener);
        swipeLayout.setColorSchemeResources(R.color.g_COLOR_NAVY, R.color.g_COLOR_ORANGE, R.color.g_COLOR_NAVY, R.color.g_COLOR_ORANGE);
        swipeLayout.setProgressBackgroundColor(R.color.white);


        // Recent explore categories

        View recent = v.findViewById(R.id.recent);
        recent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens a recent ExploreFragment only when no fragment tagged "recent" exists, so
                // repeated taps while it is open add nothing.
                Fragment fragment = getFragmentManager().findFragmentByTag("recent");
                if (fragment == null) {

                    Fragment newFragment = new ExploreFragment();
                    Bundle args = new Bundle();

                    // Passes the back stack depth the new fragment will have once this transaction
                    // is pushed, for example 1 when the stack is empty.
                    args.putInt("BackStackEntryCount", getFragmentManager().getBackStackEntryCount() + 1);
                    args.putString("type", "recent");

                    newFragment.setArguments(args);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    transaction.setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left,
                            R.anim.slide_in_right,
                            R.anim.slide_out_left
                    );

                    // The fragment is added over the activity content root instead of replacing
                    // this one, and its tag is the one the lookup above checks.
                    transaction.add(android.R.id.content, newFragment, "recent");
                    transaction.show(newFragment);

                    // Back removes the explore page and uncovers this screen.
                    transaction.addToBackStack("recent");
                    transaction.commit();
                }

            }
        });

        View popular = v.findViewById(R.id.popular);
        // Same flow as recent, using the "popular" tag and type.
        popular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment fragment = getFragmentManager().findFragmentByTag("popular");
                if (fragment == null) {

                    Fragment newFragment = new ExploreFragment();
                    Bundle args = new Bundle();

                    args.putInt("BackStackEntryCount", getFragmentManager().getBackStackEntryCount() + 1);
                    args.putString("type", "popular");

                    newFragment.setArguments(args);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    transaction.setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left,
                            R.anim.slide_in_right,
                            R.anim.slide_out_left
                    );

                    transaction.add(android.R.id.content, newFragment, "popular");
                    transaction.show(newFragment);

                    transaction.addToBackStack("popular");
                    transaction.commit();
                }

            }
        });

        this.disableShowHideAnimation(getActivity().getActionBar());

        // Starts with search closed, the action bar shown and topPadding visible;
        // resumeWithVisibility later reads that padding as the saved search state.
        hideSearchUI();

        return v;
    }

    /**
     * Closes the search overlay by hiding the switches and tutorial, dropping focus and the
     * keyboard, then restoring the action bar and the top padding.
     */
    private void hideSearchUI() {

        searchSwitches.setVisibility(View.GONE);
        search_tutorial.setVisibility(View.INVISIBLE);
        searchInput.clearFocus();

        hideSoftKeyboard();

        // A NullPointerException here, such as while TabActivity.actionBar is unset, is swallowed;
        // if the action bar call throws, the padding is left unchanged.
        try {

            TabActivity.actionBar.show();
            topPadding.setVisibility(View.VISIBLE);

        } catch (NullPointerException e) {
        }
    }

    /**
     * Opens the search overlay; hiding topPadding is also how resumeWithVisibility later tells
     * that search was open.
     */
    private static void showSearchUI() {

        searchSwitches.setVisibility(View.VISIBLE);
        search_tutorial.setVisibility(View.VISIBLE);
        topPadding.setVisibility(View.GONE);

        TabActivity.actionBar.hide();
    }

    public static void disableShowHideAnimation(ActionBar actionBar) {
        try {
            // getDeclaredMethod sees only methods declared on the runtime class itself, so for
            // other ActionBar classes this throws and the reflection fallback runs.
            actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class).invoke(actionBar, false);
        } catch (Exception e1) {
            try {
                // Fallback: reads the inner action bar from the superclass field mActionBar, turns
                // off its show/hide animation flag and clears its current show animation; any
                // failure leaves the animation as it was.
                Field mActionBarField = actionBar.getClass().getSuperclass().getDeclaredField("mActionBar");
                mActionBarField.setAccessible(true);
                Object icsActionBar = mActionBarField.get(actionBar);
                Field mShowHideAnimationEnabledField = icsActionBar.getClass().getDeclaredField("mShowHideAnimationEnabled");
                mShowHideAnimationEnabledField.setAccessible(true);
                mShowHideAnimationEnabledField.set(icsActionBar, false);
                Field mCurrentShowAnimField = icsActionBar.getClass().getDeclaredField("mCurrentShowAnim");
                mCurrentShowAnimField.setAccessible(true);
                mCurrentShowAnimField.set(icsActionBar, null);
            } catch (Exception e2) {

            }
        }
    }

    private static void fetchChannels() {

        fetchChannels(false);
    }

    /**
     * True while a channel request is in flight; fetchChannels does nothing while it is set, so
     * calls from onStart, onResume, refresh and retries collapse into one request.
     */
    private static boolean fetching = false;
    /**
     * Retry task posted on the root view after a failed fetch; an exception thrown by the retry is
     * printed rather than passed on.
     */
    private static final Runnable fetchChannels = new Runnable() {
        public void run() {

            try {

                fetchChannels();

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * Requests the first page of featured channels, 24 items from offset 0 with the user's token,
     * and hands a non-null reply to parseJSONChannels.
     */
    private static void fetchChannels(boolean checkCache) {

        if (!fetching) {

            fetching = true;

            String _url = "https://www.photo-service.example/api/1.2/channels/getlist?feat=1" + "&access_token=" + AppController.getToken() + "&offset=0" + "&length=" + length;

            cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET, _url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            hideNuts();
                            // The flag is cleared before parsing so a malformed reply still lets
                            // the next fetch start; JSON errors are dropped without further
                            // handling.
                            fetching = false;
                            if (response != null) {
                                try {
                                    parseJSONChannels(response);
                                } catch (JSONException ignored) {

                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // Each failure shows the nuts view and posts another attempt after 3000 ms, so
                    // attempts repeat until a reply arrives and hideNuts runs.
                    fetching = false;

                    /**
                     * Render nuts
                     */
                    showNuts();
                    v.postDelayed(fetchChannels, 3000);
                }
            });

            AppController.getInstance().addToRequestQueue(jsonReq);

        }
    }

    /**
     * Both helpers first check that the root view and the nuts view exist, so they do nothing
     * before onCreateView or on a layout without that view.
     */
    public static void showNuts() {
        try {
            if ((v != null) && (v.findViewById(R.id.nuts) != null))
                v.findViewById(R.id.nuts).setVisibility(View.VISIBLE);
        } catch (NullPointerException noNuts) {
        }
    }

    public static void hideNuts() {
        try {

            if ((v != null) && (v.findViewById(R.id.nuts) != null))
                v.findViewById(R.id.nuts).setVisibility(View.GONE);
        } catch (NullPointerException noNuts) {
        }
    }


    /**
     * The refresh spinner is stopped first, so a pull-to-refresh ends even when success is 0 or
     * parsing throws.
     */
    private static void parseJSONChannels(JSONObject response) throws JSONException {

        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);

        if (response.getInt("success") > 0) {

            // A reply with success 0 or below leaves the grid untouched.
            if (offset == 0)
                items.clear();

            JSONArray entries = response.getJSONArray("entries");
            int len = entries.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    // Each entry maps f to the count, g to the thumbnail URL, t to the title and i
                    // to the uid; a missing required key throws out of the method.
                    JSONObject stats = (JSONObject) entries.get(i);

                    ChannelItem item = new ChannelItem();
                    item.fyuses = stats.getInt("f");
                    item.thumbURL = stats.getString("g");
                    item.title = stats.getString("t");
                    item.uid = stats.getString("i");

                    // The gallery flag may be missing
                    if (stats.has("j")) {

                        // Only a positive j marks a gallery; an absent j or a value of 0 keeps the
                        // default false.
                        if (stats.getInt("j") > 0) {

                            item.gallery = true;
                        }
                    }

                    items.add(item);
                }
            }

            // Reversed order
            Collections.reverse(items);

            // The whole list is reversed after it is filled, so entries A, B, C show as C, B, A,
            // and only then is the grid told to redraw.
            channelsAdapter.notifyDataSetChanged();

        }

    }

    /**
     * The active side gets the highlighted background and white text, and the other side gets the
     * normal background and orange text; for example, hashtag mode highlights the right switch.
     */
    public void exploreDoSwitch() {
        if (isSearchHash) {
            hashtagsSwitch.setBackgroundResource(R.drawable.switch_right_high);
            usersSwitch.setBackgroundResource(R.drawable.switch_left_normal);
            usersSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_ORANGE));
            hashtagsSwitch.setTextColor(Color.WHITE);
        } else {
            hashtagsSwitch.setBackgroundResource(R.drawable.switch_right_normal);
            usersSwitch.setBackgroundResource(R.drawable.switch_left_high);
            hashtagsSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_ORANGE));
            usersSwitch.setTextColor(Color.WHITE);
        }
    }

    /**
     * Counts searches so that only the newest reply is shown.
     */
    private static int searchSeq = 0;

    private static void searchForString(String s) {
        // Hidden debug command
        if (s.contains("#") && s.substring(0, 1).equals("#")) {
            // A query starting with '#' is searched without that first character, so "#sunset"
            // becomes "sunset"; the check below looks only at this stripped text.
            s = s.substring(1, s.length());
            if (s.contains("123debug")) {
                searchInput.setText("");
                AppController.getInstance().setDebuggerUser(true);
                return;
            }
        }

        String query;

        try {
            // The text is URL-encoded as UTF-8, and the raw string is used if that encoding is
            // reported as unsupported.
            query = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            query = s;
        }

        String url = "https://www.photo-service.example/api/1.1/";

        // Hashtag mode queries the trending data search and user mode queries the user search,
        // both from offset 0.
        if (isSearchHash) {
            url += "data/trending/";
        } else {
            url += "user/";
        }

        url += "search?access_token=" + AppController.getToken() + "&offset=0&query=" + query;

        // Each request keeps its own number: typing "ab" then "abc" sends 1 then 2, and a late
        // reply to 1 fails the seq == searchSeq check and is dropped.
        final int seq = ++searchSeq;

        cJsonObjectRequest jsonReq = new cJsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null && seq == searchSeq) {
                            parseResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {

            // Search errors are ignored and the suggestions keep their last contents.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        AppController.getInstance().addToRequestQueue(jsonReq);

        // Logs the search mode together with the encoded query.
        DLog.d("AppEvent", LogIndicatorType.FY_SEARCH_BAR.getMessage() + " type " + (isSearchHash ? "hashtag" : "user") + " text " + query);
    }

    /**
     * Fills the suggestion adapter from a reply whose success is above 0; other replies change
     * nothing.
     */
    private static void parseResponse(JSONObject response) {

        try {
            if (response.getInt("success") > 0) {

                try {
                    // A tags array means hashtag results; when it is missing, the JSONException
                    // moves parsing to the entries array of users.
                    JSONArray tags = response.getJSONArray("tags");

                    searchAdapter.clear();

                    int len = tags.length();
                    if (len > 0) {
                        for (int i = 0; i < len; i++) {
                            String tag = tags.getString(i);
                            searchAdapter.add(tag);
                        }
                    }

                    searchAdapter.notifyDataSetChanged();

                } catch (JSONException e) {

                    // The clear above never ran if tags was missing, so the adapter is cleared
                    // here before the users are added.
                    searchAdapter.clear();

                    JSONArray entries = response.getJSONArray("entries");

                    int len = entries.length();
                    if (len > 0) {
                        for (int i = 0; i < len; i++) {

                            JSONObject user = (JSONObject) entries.get(i);
                            FeedUserItem fui = new FeedUserItem();
                            fui.setDisplayName(user.getString("display"));
                            fui.setThumb(user.getString("thumb"));
                            fui.setUserName(user.getString("username"));

                            // The verified flag is optional; only a v of exactly 1 marks a user
                            // verified.
                            if (user.has("v"))
                                fui.setVerified(user.getInt("v") == 1);

                            searchAdapter.add(fui);

                        }
                    }

                    searchAdapter.notifyDataSetChanged();
                }

            }
        } catch (JSONException e) {
            // Covers a missing success key and any error while reading user entries; the
            // suggestions may then hold a partial list.
            e.printStackTrace();
        }

    }

    /**
     * Hides the keyboard using the window token of whichever view has focus in the activity.
     */
    private void hideSoftKeyboard() {

        Activity activity = getActivity();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens when no view has focus, because the window token comes from that view.
        if (imm != null && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        resumeWithVisibility();

        // Registered only while started, so UploadEvent posts reach onEvent between onStart and
        // onStop.
        AppController.eventBus.register(this);
    }

    @Override
    public void onStop() {

        AppController.eventBus.unregister(this);
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

        // Becoming visible again runs the same restore as a start.
        if (!hidden)
            resumeWithVisibility();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Only a visible fragment restores its UI here; a hidden one waits for onHiddenChanged.
        if (this.isVisible())
            resumeWithVisibility();

    }

    private void resumeWithVisibility() {

        // Recreated only when missing; otherwise the static adapter is kept and reattached.
        if (uploadListAdapter == null) {

            Activity activity = getActivity();
            ArrayList<UploadItem> uploadItems = AppController.getInstance().getUploadItems();
            uploadListAdapter = new UploadListAdapter(activity, uploadItems);

        }

        // Looked up again from the current root view, since v may have been reinflated since the
        // adapter was last attached.
        uploadsList = (AListView) v.findViewById(R.id.uploadsList);
        uploadsList.setAdapter(uploadListAdapter);
        uploadListAdapter.notifyDataSetChanged();

        // Restyles the switches, then restores search: visible topPadding means search was closed
        // and stays closed, and otherwise the search UI reopens and reruns the query for text of
        // two or more characters.
        exploreDoSwitch();

        // Show actionBar etc.
        if (topPadding.getVisibility() == View.VISIBLE)
            hideSearchUI();
        else {

            showSearchUI();

            if (searchInput.getText().length() > 1)
                searchForString(searchInput.getText().toString());
        }

        TabActivity.setActionBarTitle(getResources().getString(R.string.m_MENU_EXPLORE));
        // Sets the Explore title and hides the action bar buttons for this screen.
        TabActivity.setActionBarHideButtons();

        // Title views of the action bar
        View titleView = TabActivity.actionBar.getCustomView().findViewById(R.id.titleText);

        View logoImage = TabActivity.actionBar.getCustomView().findViewById(R.id.logoImage);

        // Scroll up
        View.OnClickListener scrollToTop = new View.OnClickListener() {
            // Tapping the action bar title or logo scrolls the channel list back to the top;
            // nothing happens when it is already there or no scroll view exists.
            public void onClick(View view) {

                if (channelsScrollView == null)
                    return;

                if (channelsScrollView.getScrollY() > 0)
                    channelsScrollView.smoothScrollTo(0, 0);

            }
        };

        titleView.setOnClickListener(scrollToTop);
        // After the action bar is set up, channels are fetched; the fetching flag stops a second
        // request when onStart and onResume both reach this point.
        logoImage.setOnClickListener(scrollToTop);

        // Pump up
        fetchChannels();
    }

    /**
     * Redraws the upload list for each UploadEvent received while the fragment is registered.
     */
    public void onEvent(final UploadEvent event) {

        uploadListAdapter.notifyDataSetChanged();

    }
}
