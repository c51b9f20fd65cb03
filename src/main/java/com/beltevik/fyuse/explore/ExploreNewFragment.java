/*
 * Drives the Explore tab screen. It fetches a featured list, splits it into gallery channels and
 * hashtags shown in two grids plus a header carousel, and offers a search box that queries either
 * users or hashtags as the user types. Views, adapters and lists are static fields, so every
 * instance shares them and the latest onCreateView rebinds them. Lifecycle callbacks funnel into
 * resumeWithVisibility, which restores the search or browse layout, applies any preloaded explore
 * JSON and starts a fetch. Each search carries a sequence number, so only the newest reply fills
 * the dropdown.
 */
package com.beltevik.fyuse.explore;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.ChannelsSearchAdapter;
import com.beltevik.fyuse.ClearableAutoCompleteTextView;
import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.ExploreFragment;
import com.beltevik.fyuse.FeedFragment;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.UploadListAdapter;
import com.beltevik.fyuse.components.CirclePageIndicator;
import com.beltevik.fyuse.events.FragmentStatusEvent;
import com.beltevik.fyuse.feed.AListView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.RestApi;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.log.LogIndicatorType;
import com.beltevik.fyuse.util.ParseUtils;
import com.beltevik.fyuse.volley.cJsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Explore tab fragment. Its state lives in static fields, so recreating the view keeps the lists,
 * the search mode and the sequence counter.
 */
public class ExploreNewFragment extends Fragment {
    private static final String TAG = "ExploreNewFragment";

    private static ImageView backBtn;
    private static HashtagsAdapter hashtagsAdapter;
    private static SwipeRefreshLayout swipeLayout;
    private static TextView hashtagsSwitch;
    private static TextView usersSwitch;
    private static View leftSelector;
    private static View rightSelector;
    private static View topPadding;
    private static ClearableAutoCompleteTextView searchInput;
    private static ChannelsSearchAdapter searchAdapter;
    private static View search_tutorial;
    private static View carousel;
    private static View searchSwitches;
    /**
     * Never changed in the shown code, so every successful channel parse clears the three lists
     * before refilling them.
     */
    private static int offset = 0;
    /**
     * True selects hashtag search, false user search; it picks the endpoint in searchForString and
     * the colors in exploreDoSwitch, and starts in user mode.
     */
    private static boolean isSearchHash = false;
    /**
     * Gallery channels, meaning entries with a positive j flag, shown in the channels grid in
     * reversed server order.
     */
    private static ArrayList<ChannelItem> items = new ArrayList<>();
    /**
     * Entries without a positive j flag; an empty list shows the noHashtags label.
     */
    private static ArrayList<ChannelItem> hashtags = new ArrayList<>();
    /**
     * Header carousel pages; location and default types are dropped before being added.
     */
    private static ArrayList<CarouselEntry> carousels = new ArrayList<>();
    /**
     * Guards fetchChannels so at most one channel request is pending; both the success and the
     * error listener clear it.
     */
    private static boolean fetching = false;
    /**
     * Incremented for every search request. A reply is applied only if its captured number still
     * equals this value: if requests 5 and 6 are sent and 5 answers last, its reply is dropped.
     */
    private static int searchSeq = 0;
    /**
     * Root layout of the most recently created view; static helpers such as showNuts read it.
     */
    private static View view;
    private static ChannelsAdapter channelsAdapter;
    private static ScrollView channelsScrollView;
    private static HeaderPageAdapter carouselAdapter;
    private static final int length = 24;

    private static AListView uploadsList;
    private static UploadListAdapter uploadListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call replaces the shared static view, so all listeners below bind to this layout.
        view = inflater.inflate(R.layout.explore_fragment, container, false);

        /* Upload list */
        uploadsList = (AListView) view.findViewById(R.id.uploadsList);
        uploadsList.setVisibility(View.VISIBLE);
        // The upload list shows the app-wide upload items held by AppController.
        uploadListAdapter = new UploadListAdapter(getActivity(), AppController.getUploadItems());
        uploadsList.setAdapter(uploadListAdapter);
        /* End upload list */

        channelsScrollView = (ScrollView)view.findViewById(R.id.channelsScrollView);
        GridView channels_grid_view = (GridView) view.findViewById(R.id.channels_grid_view);
        // The adapters wrap the static lists directly, so parseJSONChannels only mutates the lists
        // and calls notifyDataSetChanged.
        channelsAdapter = new ChannelsAdapter(getActivity(), items);
        channels_grid_view.setAdapter(channelsAdapter);

        GridView hastags_grid_view = (GridView) view.findViewById(R.id.hashtags_grid_view);
        hashtagsAdapter = new HashtagsAdapter(getActivity(), hashtags);
        hastags_grid_view.setAdapter(hashtagsAdapter);

        searchSwitches = view.findViewById(R.id.searchSwitches);
        search_tutorial = view.findViewById(R.id.search_tutorial);
        hashtagsSwitch = (TextView) view.findViewById(R.id.hashtagsSwitch);
        usersSwitch = (TextView) view.findViewById(R.id.usersSwitch);
        leftSelector = view.findViewById(R.id.selector_left);
        rightSelector = view.findViewById(R.id.selector_right);
        topPadding = view.findViewById(R.id.topPadding);
        carousel = view.findViewById(R.id.carousel);

        // A switch tap changes the search mode and, when at least two characters are typed, reruns
        // the search so the results match the new mode.
        hashtagsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSearchHash = true;
                exploreDoSwitch();
                if (searchInput.getText().length()>1) searchForString(searchInput.getText().toString());
            }
        });

        usersSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSearchHash = false;
                exploreDoSwitch();
                if (searchInput.getText().length()>1) searchForString(searchInput.getText().toString());
            }
        });

        searchInput = (ClearableAutoCompleteTextView) view.findViewById(R.id.searchInput);
        Point pointSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(pointSize);
        // The dropdown spans the full display width in pixels, measured from the default display.
        searchInput.setDropDownWidth(pointSize.x);

        backBtn = (ImageView) view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is cleared before the layout is hidden, so the next focus starts with
                // an empty query and sends no search.
                searchInput.clear();
                hideSearchUI();
            }
        });

        // Applies colors and hint for the current mode, which survives across views because
        // isSearchHash is static.
        exploreDoSwitch();

        // Gaining focus enters the search layout and shows the back button; losing focus restores
        // the browse layout and hides the button.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showSearchUI();
                    backBtn.setVisibility(View.VISIBLE);
                    if (searchInput.getText().length()>1) searchForString(searchInput.getText().toString());
                } else {
                    hideSearchUI();
                    backBtn.setVisibility(View.GONE);
                }

            }
        });

        // Tapping the tutorial overlay leaves the search layout.
        search_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearchUI();

            }
        });

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchUI();
                if (searchInput.getText().length()>1) searchForString(searchInput.getText().toString());
            }
        });

        searchAdapter = new ChannelsSearchAdapter(getActivity(), R.layout.search_result);
        searchInput.setAdapter(searchAdapter);


        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches fire on every edit once the text has two or more characters; shorter
                // text leaves the previous results in the dropdown.
                if (s.length()>1) searchForString(s.toString());
            }
        });

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideSoftKeyboard();
                // The adapter's static isHash tells whether the current results are hashtag
                // strings or users, which decides between opening a tag page and a profile.
                if (ChannelsSearchAdapter.isHash()) {
                    ((TabActivity) getActivity()).segueWithString(searchAdapter.getItem(position));
                } else {
                    ((TabActivity) getActivity()).segueWithUser(searchAdapter.getUser(position));
                }
            }
        });


        // setup refresh listener which triggers new data loading
        SwipeRefreshLayout.OnRefreshListener onSwipeLayoutRefresh = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses the normal fetch; parseJSONChannels turns the spinner off
                // when a reply is parsed, and a call made during a pending fetch does nothing.
                fetchChannels();
            }
        };
        // Configure the refreshing colors
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(onSwipeLayoutRefresh);
        swipeLayout.setColorSchemeResources(R.color.g_COLOR_NAVY, R.color.g_COLOR_ORANGE, R.color.g_COLOR_NAVY, R.color.g_COLOR_ORANGE);
        swipeLayout.setProgressBackgroundColor(R.color.white);

        View recent = view.findViewById(R.id.recent);
        recent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looking up the tag first stops repeated taps from adding a second recent list
                // while one is already present.
                Fragment fragment = getFragmentManager().findFragmentByTag("recent");
                if (fragment==null) {
                    fragment = new ExploreFragment();
                    Bundle args = new Bundle();
                    // Passes the back stack depth the new fragment will have after this
                    // transaction commits, e.g. 0 entries now gives 1.
                    args.putInt("BackStackEntryCount", getFragmentManager().getBackStackEntryCount() + 1);
                    args.putString("type", "recent");
                    fragment.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
                    // Added over the whole activity content area rather than replacing this
                    // fragment, and pushed on the back stack so Back removes it.
                    ft.add(android.R.id.content, fragment, "recent");
                    ft.show(fragment);
                    ft.addToBackStack("recent");
                    ft.commit();
                }
            }
        });
        View popular = view.findViewById(R.id.popular);
        popular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the recent button, with the popular tag and type.
                Fragment fragment = getFragmentManager().findFragmentByTag("popular");
                if (fragment==null) {
                    fragment = new ExploreFragment();
                    Bundle args = new Bundle();
                    args.putInt("BackStackEntryCount", getFragmentManager().getBackStackEntryCount() + 1);
                    args.putString("type", "popular");
                    fragment.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
                    ft.add(android.R.id.content, fragment, "popular");
                    ft.show(fragment);
                    ft.addToBackStack("popular");
                    ft.commit();
                }
            }
        });
        // Turns off the action bar animation so the hide and show calls made on layout switches
        // take effect at once, then starts in the browse layout.
        disableShowHideAnimation(getActivity().getActionBar());
        hideSearchUI();
        return view;
    }

    /**
     * Connects the carousel pager to the shared carousels list and its dot indicator; it needs the
     * inflated view, since it looks up both views inside it.
     */
    private void configureIndicator(View view) {

        ViewPager pager = (ViewPager) view.findViewById(R.id.content_fragment);
        AppController.setActiveListView(pager);

        // The adapter and page indicator are wired once per pager (each new view brings a new
        // one). Later calls only register the pager as the active list view.
        if (pager.getAdapter()==null) {
            TabActivity activity = ((TabActivity) getActivity());
            carouselAdapter = new HeaderPageAdapter(activity.getSupportFragmentManager(), carousels);
            pager.setAdapter(carouselAdapter);

            CirclePageIndicator circles = (CirclePageIndicator) view.findViewById(R.id.circles);
            circles.setPageColor(getResources().getColor(R.color.white_transparent));
            circles.setFillColor(getResources().getColor(R.color.white));
            circles.setStrokeWidth(0);

            circles.setViewPager(pager);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resumes here only when the fragment is visible and the explore tab is active; otherwise
        // onHiddenChanged or onResume handles it later.
        if (isVisible() && (TabActivity.getTabNumber(TabActivity.TabNumber.EXPLORE)==TabActivity.getActiveTab())) {
            resumeWithVisibility();
        }
    }

    /**
     * True when no fragment manager is attached, another tab is active, or something is on the
     * back stack (such as the recent or popular list), except while the activity is popping its
     * whole stack.
     */
    public boolean isInBackground() {
        return (getFragmentManager() == null || (TabActivity.getTabNumber(TabActivity.TabNumber.EXPLORE) !=TabActivity.getActiveTab()) || (!TabActivity.isPoppingAllStack && getFragmentManager().getBackStackEntryCount() > 0)) ;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Posts one status code to the event bus when the fragment becomes shown in the foreground
        // and another code otherwise, so listeners can track which screen is active.
        if (!hidden && !isInBackground()) {
            resumeWithVisibility();
            FragmentStatusEvent event = new FragmentStatusEvent(getTag(), 2);
            AppController.eventBus.post(event);
        } else {
            FragmentStatusEvent event = new FragmentStatusEvent(getTag(), 3);
            AppController.eventBus.post(event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isVisible() && !isInBackground()) {
            resumeWithVisibility();
        }
    }

    public void navigateTo() {
        // Announces on the event bus that this fragment is now the current screen.
        AppController.eventBus.post(new FragmentStatusEvent(getTag(), 7));
    }

    private void resumeWithVisibility() {
        Fragment f = AppController.getActiveFeedFragment();
        // If another feed fragment was active, it is told to navigate away before this one
        // announces itself.
        if (f!=null && f!=this) {
            if (f instanceof FeedFragment) ((FeedFragment) f).navigateAway();
            navigateTo();
        }
        /* Upload list */
        if (uploadListAdapter==null)
            uploadListAdapter = new UploadListAdapter(getActivity(), AppController.getUploadItems());
        // Rebinds the upload list on the current view in case the view was recreated, then
        // refreshes it to show current uploads.
        uploadsList = (AListView) view.findViewById(R.id.uploadsList);

        uploadsList.setAdapter(uploadListAdapter);
        uploadListAdapter.notifyDataSetChanged();
        /* End upload list */

        exploreDoSwitch();
        // topPadding is visible only in the browse layout (hideSearchUI shows it, showSearchUI
        // hides it), so its state tells which layout to restore.
        if (topPadding.getVisibility()==View.VISIBLE) {
            hideSearchUI();
        } else {
            showSearchUI();
            // With a query of two or more characters, the search reruns and the keyboard and
            // dropdown reopen.
            if (searchInput.getText().length()>1) {
                searchForString(searchInput.getText().toString());
                ComponentUtils.showSoftKeyboard(getActivity());
                searchInput.showDropDown();
            }
        }
        TabActivity.setActionBarTitle(getResources().getString(R.string.m_MENU_EXPLORE));
        TabActivity.setActionBarHideButtons();
        // Tapping the action bar title or logo scrolls the channels list back to the top when it
        // is scrolled down.
        View titleView = TabActivity.actionBar.getCustomView().findViewById(R.id.titleText);
        View logoImage = TabActivity.actionBar.getCustomView().findViewById(R.id.logoImage);

        View.OnClickListener scrollToTop = new View.OnClickListener() {
            public void onClick(View v) {
                if (channelsScrollView!=null && channelsScrollView.getScrollY()>0) {
                    channelsScrollView.smoothScrollTo(0, 0);
                }

            }
        };

        titleView.setOnClickListener(scrollToTop);
        logoImage.setOnClickListener(scrollToTop);

        configureIndicator(view);

        // Channel JSON preloaded by the activity is shown at once and then cleared so it is used
        // only once; a fresh fetch still follows.
        if (TabActivity.exploreJSON!=null) {
            try {
                parseJSONChannels(TabActivity.exploreJSON);
            } catch (JSONException je) {
                Log.e("ExploreNewFragment", "JSONException " + je);
            }
            TabActivity.exploreJSON = null;
        }

        fetchChannels();
    }

    /**
     * Browse layout: hides the search switches and tutorial, drops focus and keyboard, and brings
     * back the action bar, padding and carousel.
     */
    private void hideSearchUI() {
        searchSwitches.setVisibility(View.GONE);
        search_tutorial.setVisibility(View.INVISIBLE);
        searchInput.clearFocus();
        setSearchInputDefaultHint();
        hideSoftKeyboard();
        // The action bar reference is a static field of the activity and may be null; the
        // NullPointerException is then logged and the padding and carousel keep their current
        // visibility.
        try  {
            TabActivity.actionBar.show();
            topPadding.setVisibility(View.VISIBLE);
            carousel.setVisibility(View.VISIBLE);
        } catch (NullPointerException ne) {
            Log.d("ExploreNewFragment", "hideSearchUI" + ne);
        }
    }

    /**
     * Search layout: frees the space taken by the carousel, padding and action bar so the input
     * sits at the top.
     */
    private void showSearchUI() {
        searchSwitches.setVisibility(View.VISIBLE);
        search_tutorial.setVisibility(View.VISIBLE);
        topPadding.setVisibility(View.GONE);
        carousel.setVisibility(View.GONE);
        setSearchInputHint();
        TabActivity.actionBar.hide();
    }

    /**
     * Uses reflection to turn off the show/hide animation. It first calls a declared
     * setShowHideAnimationEnabled method on the concrete class; if that fails, it sets the
     * mShowHideAnimationEnabled flag and clears mCurrentShowAnim on the object held in the
     * superclass's mActionBar field. A failure in that second step is ignored, so the animation
     * stays on.
     */
    public static void disableShowHideAnimation(ActionBar actionBar) {
        try {
            Method method = actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
            method.invoke(actionBar, false);
        } catch (Exception e) {
            try {
                Field mActionBarField = actionBar.getClass().getSuperclass().getDeclaredField("mActionBar");
                mActionBarField.setAccessible(true);
                Object icsActionBar = mActionBarField.get(actionBar);

                Field mShowHideAnimationEnabledField = icsActionBar.getClass().getDeclaredField("mShowHideAnimationEnabled");
                mShowHideAnimationEnabledField.setAccessible(true);
                mShowHideAnimationEnabledField.set(icsActionBar, false);

                Field mCurrentShowAnimField = icsActionBar.getClass().getDeclaredField("mCurrentShowAnim");
                mCurrentShowAnimField.setAccessible(true);
                mCurrentShowAnimField.set(icsActionBar, null);
            } catch (Exception e1) {}
        }
    }

    private void fetchChannels() {
        fetchChannels(false);
    }

    /**
     * Requests the featured channel list from the first entry; parsing happens in the response
     * callback.
     */
    private void fetchChannels(boolean checkCache) {

        // A call made while a request is pending returns without doing anything.
        if (!fetching) {
            fetching = true;
            // Requests a fixed window of 24 entries from offset 0, with the key from
            // RestApi.keyForWeb2.
            String url = "https://www.media.example/api/1.4/channels/getlist?feat=1&access_token=" + AppController.getToken()
                    + "&key=" + RestApi.keyForWeb2(null) + "&offset=0&length=24";
            cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The guard is released before parsing, so a parse failure does not block
                    // later fetches.
                    hideNuts();
                    fetching = false;
                    if (response != null) {
                        try {
                            parseJSONChannels(response);
                        } catch (JSONException je) {
                            Log.e("ExploreNewFragment", "JSONException " + je);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the guard is released, the error indicator is shown and a retry
                    // is posted on the view 3000 ms later through the Runnable below.
                    fetching = false;
                    showNuts();
                    view.postDelayed(fetchChannels, 3000);
                }
                });

            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    /**
     * Runnable form of fetchChannels for postDelayed; any exception is printed, so it does not
     * propagate out of the posted callback.
     */
    private final Runnable fetchChannels = new Runnable() {
        public void run() {
            try { fetchChannels(); } catch (Exception e) {e.printStackTrace();}
        }
    };

    /**
     * Shows the view with id nuts in the current layout; does nothing when no layout has been
     * created yet.
     */
    public static void showNuts() {
        try {
            if (view != null && view.findViewById(R.id.nuts)!=null) view.findViewById(R.id.nuts).setVisibility(View.VISIBLE);
        } catch (NullPointerException ne) {

        }
    }

    /**
     * Counterpart of showNuts, called when a channel fetch succeeds.
     */
    public static void hideNuts() {
        try {
            if (view != null && view.findViewById(R.id.nuts) != null) view.findViewById(R.id.nuts).setVisibility(View.GONE);
        } catch (NullPointerException ne) {

        }
    }

    /**
     * Stops the pull-to-refresh spinner, then, if success is positive, rebuilds the gallery,
     * hashtag and carousel lists from the response and notifies their adapters.
     */
    private void parseJSONChannels(JSONObject response) throws JSONException {
        if (swipeLayout!=null) swipeLayout.setRefreshing(false);
        if (response.getInt("success") > 0) {
            /* parse JSON array */
            if (offset == 0) {
                // Offset is 0 here, so each successful response replaces the previous lists rather
                // than appending to them.
                items.clear();
                hashtags.clear();
                carousels.clear();
            }

            JSONArray entries = response.getJSONArray("entries");
            int len = entries.length();

            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    // Keys f, g, t and i are required; a missing one throws JSONException, which
                    // ends this parse and is logged by the caller.
                    JSONObject entry = (JSONObject) entries.get(i);
                    ChannelItem item = new ChannelItem();
                    item.fyuses = entry.getInt("f");
                    item.thumbURL = entry.getString("g");
                    item.title = entry.getString("t");
                    item.uid = entry.getString("i");
                    if (entry.has("s") && entry.getInt("s") > 0) item.subscribeable = true;
                    // A positive j marks a gallery channel for the channels grid; every other
                    // entry, including ones without j, becomes a hashtag.
                    if (entry.has("j") && entry.getInt("j") > 0) {
                        item.gallery = true;
                        items.add(item);
                    }
                    else
                        hashtags.add(item);
                }
            }
            // Reverses the whole gallery list, e.g. server order A, B, C is shown as C, B, A.
            Collections.reverse(items);
            channelsAdapter.notifyDataSetChanged();
            hashtagsAdapter.notifyDataSetChanged();
            checkForEmptyHashtags();

            // Read after the grids are refreshed, so if the carousel key is missing the exception
            // comes after the grid update and the carousel adapter is not notified.
            JSONArray carousel  = response.getJSONArray("carousel");
            Log.d(TAG, "carousel "+carousel);
            for (int i=0; i<carousel.length(); i++) {
                JSONObject entry = (JSONObject) carousel.get(i);
                if (entry!=null) {
                    CarouselEntry carouselEntry = ParseUtils.parseCarouselEntry(entry);
                    // Location and default types are skipped, as are entries the parser returns as
                    // null.
                    if (carouselEntry!=null && carouselEntry.type!= CarouselEntry.CarouselType.CarouselLocation
                            && carouselEntry.type != CarouselEntry.CarouselType.DEFAULT) {
                        carousels.add(carouselEntry);
                    }
                }
            }
            // Needs the adapter created by configureIndicator, which resumeWithVisibility runs
            // before it parses or fetches.
            carouselAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the noHashtags label only when the hashtag list is empty; layouts without that view
     * are left alone.
     */
    private void checkForEmptyHashtags() {
        TextView noHashtags = (TextView) view.findViewById(R.id.noHashtags);
        if (noHashtags!=null)  {
            if (hashtags.isEmpty()) {
                noHashtags.setVisibility(View.VISIBLE);
            } else {
                noHashtags.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The active mode's label gets solid navy and the other the alpha variant; the right selector
     * marks hashtag mode and the left one user mode. It also resets the hint, which switches the
     * input to its search-mode styling.
     */
    public void exploreDoSwitch() {
        if (isSearchHash) {
            usersSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_NAVY_ALPHA));
            hashtagsSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_NAVY));
            leftSelector.setVisibility(View.INVISIBLE);
            rightSelector.setVisibility(View.VISIBLE);
        } else {
            hashtagsSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_NAVY_ALPHA));
            usersSwitch.setTextColor(getResources().getColor(R.color.g_COLOR_NAVY));
            leftSelector.setVisibility(View.VISIBLE);
            rightSelector.setVisibility(View.INVISIBLE);
        }
        setSearchInputHint();
    }

    /**
     * Search-mode styling: text starts at the left with 12 dp drawable padding, and the hint names
     * the current mode, e.g. the search word followed by the hashtags word.
     */
    private void setSearchInputHint() {
        searchInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        searchInput.setCompoundDrawablePadding(UIHelper.convertDpToPixel(12));
        if (isSearchHash) {
            searchInput.setHint(getString(R.string.m_SEARCH)+" "+getString(R.string.m_HASHTAGS));
        } else {
            searchInput.setHint(getString(R.string.m_SEARCH)+" "+getString(R.string.m_USERS));
        }
    }

    /**
     * Browse-mode styling: centered text, no drawable padding and the plain search hint.
     */
    private void setSearchInputDefaultHint() {
        searchInput.setCompoundDrawablePadding(0);
        searchInput.setHint(getString(R.string.m_SEARCH));
        searchInput.setGravity(Gravity.CENTER);
    }

    /**
     * Builds a user or trending-hashtag search URL from the text and queues the request; the reply
     * fills the dropdown only if no newer search has started.
     */
    private static void searchForString(String s) {
        // A leading # is stripped, so "#cats" searches for "cats", while a # elsewhere is kept and
        // encoded. If the stripped text contains the 123debug marker, the input is cleared, the
        // debugger-user flag is set and no request is sent.
        if (s.contains("#")) {
            if (s.substring(0, 1).equals("#")) {
                s = s.substring(1, s.length());
                if (s.contains("123debug")) {
                    searchInput.setText("");
                    AppController.setDebuggerUser(true);
                    return;
                }
            }
        }
        String query;
        try {
            // URL-encodes as UTF-8 so spaces and symbols survive in the query parameter, and falls
            // back to the raw text if the charset is reported unsupported.
            query = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            query = s;
        }
        String url = "https://www.media.example/api/1.1/";

        // The mode chooses the endpoint: data/trending/search for hashtags, user/search for users.
        if (isSearchHash) {
            url+="data/trending/";
        } else {
            url+="user/";
        }
        url+="search?access_token="+ AppController.getToken()+"&offset=0&"+"query="+query;
        // Captured per request and compared with searchSeq when the reply arrives.
        final int seq = ++searchSeq;
        cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null && seq == searchSeq) {
                    parseResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the dropdown keeps its previous results.
                Log.e(TAG, "searchForString VolleyError error " + error);
            }
        });

        AppController.getInstance().addToRequestQueue(jsonReq);
        // Logs a search event with the mode and the encoded query.
        DLog.d("AppEvent", LogIndicatorType.FY_SEARCH_BAR.getMessage() + " type " + (isSearchHash?"hashtag":"user") + " text " + query);
    }

    /**
     * Fills the search dropdown from a successful reply. Hashtag replies carry a tags array of
     * strings; when reading tags throws, the reply is read as a user list under entries, and each
     * entry becomes a FeedUserItem.
     */
    private static void parseResponse(JSONObject response) {

        try {
            if (response.getInt("success") > 0) {
                /* parse JSON array */
                try {
                    JSONArray tags = response.getJSONArray("tags");
                    // Runs only after tags is found, so the user branch below clears the adapter
                    // itself.
                    searchAdapter.clear();
                    int len = tags.length();
                    for (int i=0; i<len; i++) {
                        searchAdapter.add(tags.getString(i));
                    }
                    searchAdapter.notifyDataSetChanged();
                } catch (JSONException je) {
                    searchAdapter.clear();
                    JSONArray entries = response.getJSONArray("entries");
                    int len = entries.length();
                    for (int i=0; i<len; i++) {
                        JSONObject item = (JSONObject)entries.get(i);
                        FeedUserItem user = new FeedUserItem();
                        user.setDisplayName(item.getString("display"));
                        user.setThumb(item.getString("thumb"));
                        user.setUserName(item.getString("username"));
                        // Verified only when v is exactly 1; without v the user item keeps its
                        // default.
                        if (item.has("v")) user.setVerified((item.getInt("v")==1));
                        searchAdapter.add(user);
                    }
                    searchAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException je) {
            // A missing success or entries key, or a malformed user entry, ends parsing here and
            // is logged and printed.
            Log.e(TAG, "parseResponse "+je);
            je.printStackTrace();
        }
    }

    /**
     * Hides the keyboard for whichever view in the activity has focus; nothing happens when no
     * view is focused.
     */
    private void hideSoftKeyboard() {
        Activity activity = getActivity();
        InputMethodManager inputMethodManager =(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager!=null && activity.getCurrentFocus()!=null)
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
}
