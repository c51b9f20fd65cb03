/*
 * Shows one feed of fyuse entries, paged from a JSON web API with Volley, inside a tab of
 * TabActivity. init reads a saved-state bundle or the fragment arguments to choose the kind of
 * feed (user profile, hashtag, single id, category, gallery or the main feed) and inflates a
 * matching layout. Once a stored username is seen, resumeWithVisibility calls feedStart, which
 * builds the adapter and a scroll listener that fetches more pages. Each page goes from
 * getURL_FEED through getFyuses into parseJsonFeed, which appends unseen entries to fyuses and
 * queues DpaWorkItems with FeedDecider. The shared fields offset, lastEntryDate, isLoading and
 * reachedBottom gate paging, and lifecycle callbacks post a reused FragmentStatusEvent with a
 * numeric status on AppController.eventBus.
 */
package com.beltevik.fyuse;

import android.app.Fragment;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.events.FragmentStatusEvent;
import com.beltevik.fyuse.events.UploadEvent;
import com.beltevik.fyuse.feed.AListView;
import com.beltevik.fyuse.feed.CustomScrollView;
import com.beltevik.fyuse.feed.FeedListAdapterNew;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.ListView;
import com.beltevik.fyuse.feed.MaxHeightRelativeLayout;
import com.beltevik.fyuse.feed.OnDetectScrollListener;
import com.beltevik.fyuse.feed.RestApi;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.log.LogIndicatorType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its paging cursor, loading flags and view references on the instance, so a second init or
 * feedStart on the same object resets the cursor and reuses the views it already found.
 */
public class FeedFragment extends Fragment {
    /**
     * Built by feedStart over the fyuses list, so it stays null until feedStart has run.
     */
    public FeedListAdapterNew listAdapter;
    private static final boolean VERBOSE = false;
    private static final String TAG = "FeedFragment";
    public View feedView;
    public String query;
    public String title;
    public boolean isAfterAnimation = false;
    public ListView theListView;
    /**
     * Page size sent as the length parameter; onFlingFromPosition also uses it as the number of
     * entries it wants left past the fling target.
     */
    public final static int limit = 12;
    /**
     * Backing list of listAdapter: parseJsonFeed appends to it, clearAllItemsInTheFeed empties it,
     * and feedStart replaces it along with the adapter.
     */
    private ArrayList<FyuseDescriptor> fyuses;
    private boolean isPendingDisplay = false;
    /**
     * The last URL and force flag passed to getFyuses, kept so the getFyuses runnable can repeat
     * the same request after an error.
     */
    private String currentFeedUrl = "";
    private boolean currentForcingUpdate = false;
    public boolean paused = false;
    public int backStackEntryPosition = 0;
    /**
     * Stays Undecided until init or feedStart assigns a type; onBottom and onAlmostBottom do not
     * page while it is Undecided, Local or Galleries.
     */
    protected FeedType feedType = FeedType.Undecided;
    /**
     * Number of entries received since the last restart. Zero marks a first page: the response
     * handler then clears the list and getURL_FEED asks for offset=0.
     */
    private int offset = 0;
    /**
     * Date value taken from the last parsed entry. When it is above zero and offset is not zero,
     * the URL pages with before= instead of offset=.
     */
    private long lastEntryDate = 0;
    public boolean isProfile = false;
    private boolean isAnId = false;
    private boolean isCategory = false;
    private boolean isEcho = false;
    private String idToLoad = "";
    public boolean isOwnProfile = false;
    public String profileUsername = "";
    /**
     * Set by startLoading and cleared by stopLoading; while true, scroll callbacks issue no new
     * page request.
     */
    private boolean isLoading = false;
    /**
     * Set once an empty page or a single non-list response arrives; it blocks further paging until
     * init runs again.
     */
    private boolean reachedBottom = false;
    private boolean viewLikes = false;
    protected static TabActivity tabActivity;
    protected CustomScrollView scrollView = null;
    private HandlerThread mThread = null;
    private Handler mHandler = new Handler();
    private View feed_bottom_progress;
    public LayoutInflater inflater;
    /**
     * Created with the fragment object and posted again for every status change; onStart copies
     * the current tag into it.
     */
    private FragmentStatusEvent fragmentStatusEvent = new FragmentStatusEvent(getTag(), 0);
    public int tab = 0;
    public String username = "";
    /**
     * Ids already placed in fyuses, used only as a set (the stored 0 is never read); it is reset
     * whenever the list is cleared or the feed restarts.
     */
    private HashMap<String, Integer> ids;
    public boolean isSubscribed = false;
    /**
     * These four final fields copy TabActivity's static views when the fragment object is
     * constructed; a later change to those static fields is not seen here.
     */
    private final ImageButton leftButton = TabActivity.actionBarLeftButton;
    private final ImageButton rightButtonSecond = TabActivity.actionBarRightButtonSecond;
    private final View titleView = TabActivity.actionBarTitleView;
    private final View logoImage = TabActivity.actionBarLogoImage;
    private ViewGroup container;
    private View nuts;
    private AListView uploadsList;
    private UploadListAdapter uploadListAdapter;
    protected SwipeRefreshLayout swipeLayout;
    private MaxHeightRelativeLayout feedTab;
    /**
     * Last max height given to feedTab, compared so setMaxHeight and invalidate run only when the
     * value changes.
     */
    private int maxHeight = 0;
    /**
     * Static and shared by every instance; feedStart overwrites it with UIHelper.actionbarSize.
     */
    private static int actionBarSize = UIHelper.actionbarSizePx;

    /**
     * Retry task posted by the request error listener 3 s after a failure. It replays
     * currentFeedUrl with the stored force flag and prints any exception instead of letting it
     * escape the handler.
     */
    private Runnable getFyuses = new Runnable() {
        @Override
        public void run() {
            try {
                getFyuses(currentFeedUrl, Boolean.valueOf(currentForcingUpdate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public int getBackStackEntryPosition() {
        return backStackEntryPosition;
    }

    public String getQuery() {return query;}

    /**
     * Builds the request URL in stages; a later stage replaces the whole string. The main and
     * hashtag feed URL carries the featured and reported flags and the hashtag query, but a
     * profile, id, or category/gallery stage overrides it, in that order, so category wins over id
     * and id over profile. Only the access token and q=2 are appended to every variant.
     */
    private String getURL_FEED() {
        String nofeat;
        String reported;
        String firstPart;
        // Featured entries are shown by default; nofeat=1 is added only when the setting is off,
        // while rep=1 is added only when the reported setting is on.
        if (AppController.getInstance().getShowFeaturedKey()) {
            nofeat = "";
        } else {
            nofeat = "&nofeat=1";
        }
        if (AppController.getInstance().getShowReportedKey()) {
            reported = "&rep=1";
        } else {
            reported = "";
        }
        firstPart = "https://www.feed-service.example/api/1.4/data?length=" + limit + nofeat + reported;

        String temp = firstPart;
        // Paging choice, for example: offset 0 gives offset=0; offset 12 with lastEntryDate set
        // gives before=<date>; offset 12 with no date gives offset=12.
        if (offset == 0) {
            temp += "&offset=0";
        } else if (lastEntryDate > 0) {
            temp += "&before=" + lastEntryDate;
        } else {
            temp += "&offset=" + offset;
        }

        // The hashtag is URL-encoded; the raw text is used only if UTF-8 encoding throws.
        if (feedType == FeedType.Hash) { //hashtag
            try {
                temp += "&query=" + URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                temp += "&query=" + query;
            }
        }
        // Profile feeds drop everything built so far and page by the encoded username in the path,
        // with the same paging rule as above.
        if (isProfile) {
            temp = "https://www.feed-service.example/api/1.4/data/user/";
            try {
                temp += URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                temp += query;
            }
            temp += "?length=" + limit;
            if (offset == 0) {
                temp += "&offset=0";
            } else if (lastEntryDate > 0) {
                temp += "&before=" + lastEntryDate;
            } else
                temp += "&offset=" + offset;
            // viewLikes is set by reloadLikes and cleared by reloadPosts; it only affects this
            // profile URL.
            if (viewLikes) {
                temp += "&echo=1";
            }
        }
        // A single-entry request: the id goes in the path and no paging parameter is sent.
        if (isAnId) {
            temp = "https://www.feed-service.example/api/1.4/data/details/";
            temp += idToLoad;
            temp += "?length=1";
        }

        // Category and gallery feeds share one endpoint with the encoded query in the path,
        // replacing any profile or id URL built above.
        if (isCategory || (feedType == FeedType.Gallery)) {
            temp = "https://www.feed-service.example/api/1.4/data/category/";
            try {
                temp += URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                temp += query;
            }
            temp += "?length=" + limit;
            if (offset == 0) {
                temp += "&offset=0";
            } else if (lastEntryDate > 0) {
                temp += "&before=" + lastEntryDate;
            } else {
                temp += "&offset=" + offset;
            }
        }
        // The token is appended only when logged in; q=2 is always the last parameter.
        if (AppController.isLogged())
            temp += "&access_token=" + AppController.getMe().getToken();
        temp += "&q=2";


        // Logs the fetch attempt with the current offset and page size.
        DLog.d("AppEvent", LogIndicatorType.FY_FEED_FETCH_ENTRIES_TRY.getMessage() + " start " + offset + " limit " + limit);

        return temp;

    }

    /**
     * Inflates the nuts stub the first time; after inflation the stub id no longer resolves, so
     * later calls only change visibility. Local feeds never show it, and a null feedView is
     * swallowed by the catch.
     */
    public void showNuts() {
        try {
            ViewStub nutsStub = (ViewStub) feedView.findViewById(R.id.nutsStub);
            if (nutsStub != null) nutsStub.inflate();
            if (getNuts() != null && feedType != FeedType.Local)
                getNuts().setVisibility(View.VISIBLE);
        }
        catch (NullPointerException e) {
        }
    }

    /**
     * Null-tolerant helper that touches the view only when its visibility actually differs.
     */
    public void setVisibility(View v, int vis) {
        if (v != null && v.getVisibility() != vis) {
            v.setVisibility(vis);
        }
    }

    public void hideNuts() {
        if (getNuts() != null) getNuts().setVisibility(View.GONE);
    }

    /**
     * Caches the nuts view once found; while the stub is not yet inflated the lookup returns null
     * and is tried again on the next call.
     */
    public View getNuts() {
        if (nuts == null) {
            nuts = feedView.findViewById(R.id.nuts);
        }
        return nuts;
    }

    private void startLoading() {
        isLoading = true;
    }

    /**
     * Clears the flag on the calling thread, but turns the swipe spinner off on the UI thread, and
     * only when the fragment is attached and the spinner is running.
     */
    private void stopLoading() {
        isLoading = false;
        if (isAdded() && getActivity() != null && swipeLayout != null && swipeLayout.isRefreshing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(false);
                }
            });

        }
    }

    /**
     * Posts status 3 and marks the fragment paused before the superclass call; onHiddenChanged
     * does the same when the fragment is hidden.
     */
    @Override
    public void onPause() { // IMPORTANT: DO STUFF HERE WHEN LEAVING THE FRAGMENT!!
        fragmentStatusEvent.setCurrentStatus(3);
        AppController.eventBus.post(fragmentStatusEvent);
        paused = true;
        super.onPause();
    }

    /**
     * Posts status 8; resumeWithVisibility calls this on the previously active feed fragment.
     */
    public void navigateAway() {
        fragmentStatusEvent.setCurrentStatus(8);
        AppController.eventBus.post(fragmentStatusEvent);
    }

    /**
     * Posts status 7 for this fragment as it becomes the active feed.
     */
    public void navigateTo() {
        fragmentStatusEvent.setCurrentStatus(7);
        AppController.eventBus.post(fragmentStatusEvent);
    }

    /**
     * Runs onPause only if not already paused, so status 3 is not posted twice, then posts status
     * 5.
     */
    public void goBehindStart() {
        if (!isPaused()) {
            onPause();
        }
        fragmentStatusEvent.setCurrentStatus(5);
        AppController.eventBus.post(fragmentStatusEvent);
    }

    /**
     * Hides the list and posts status 6, marking the fragment paused whether or not goBehindStart
     * ran first.
     */
    public void goBehindEnd() {
        paused = true;
        if (theListView != null) theListView.setVisibility(View.GONE);
        fragmentStatusEvent.setCurrentStatus(6);
        AppController.eventBus.post(fragmentStatusEvent);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    /**
     * True when detached from a FragmentManager, on a tab other than the active one, or when back
     * stack entries sit above its own position, for example position 1 with 2 entries. The back
     * stack test is skipped while TabActivity pops the whole stack.
     */
    public boolean isInBackground() {
        return getFragmentManager() == null
                || tab != TabActivity.getActiveTab() || (!TabActivity.isPoppingAllStack && getBackStackEntryPosition() < getFragmentManager().getBackStackEntryCount());
    }

    /**
     * Showing a fragment resumes it only when it is also in the foreground; every other case is
     * treated like a pause.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && !isInBackground()) {
            resumeWithVisibility();
        } else {
            fragmentStatusEvent.setCurrentStatus(3);
            AppController.eventBus.post(fragmentStatusEvent);
            paused = true;
        }
    }

    /**
     * The tag is refreshed first so the status-1 event carries it. Registration on the bus comes
     * last and is undone first in onStop, so onEvent only receives UploadEvents between start and
     * stop.
     */
    @Override
    public void onStart() {
        if (fragmentStatusEvent != null) fragmentStatusEvent.setCurrentTag(getTag());
        super.onStart();
        if (!isInBackground()) {
            fragmentStatusEvent.setCurrentStatus(1);
            AppController.eventBus.post(fragmentStatusEvent);
            resumeWithVisibility();
        }
        AppController.eventBus.register(FeedFragment.this);
    }

    /**
     * Unregisters before posting status 4, so no UploadEvent reaches this fragment while it stops.
     */
    @Override
    public void onStop() {
        AppController.eventBus.unregister(FeedFragment.this);
        fragmentStatusEvent.setCurrentStatus(4);
        AppController.eventBus.post(fragmentStatusEvent);
        super.onStop();
    }

    /**
     * Only a visible, foreground fragment is resumed here; hidden ones resume later through
     * onHiddenChanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisible() && !isInBackground())
            resumeWithVisibility();
    }

    /**
     * Makes this fragment the visible, active feed. When it is the main feed (isAfterAnimation),
     * the previously active FeedFragment is sent status 8 and this one status 7 before
     * setActiveFeedFragment records it.
     */
    public void resumeWithVisibility() {
        if (isInBackground()) {
            return;
        }
        if (feedView != null) feedView.setVisibility(View.VISIBLE);
        fragmentStatusEvent.setCurrentStatus(2);
        AppController.eventBus.post(fragmentStatusEvent);
        paused = false;
        if (isAfterAnimation) {
            Fragment f = AppController.getActiveFeedFragment();
            if (f != null && f != this && f instanceof FeedFragment) {
                ((FeedFragment) f).navigateAway();
            }
            navigateTo();
        }
        // Keeps the soft keyboard hidden whenever a feed returns to the screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // always hide keyboard when resuming

        // Normally init has already set this adapter; when it is missing, a new one is made whose
        // data changes recompute the feed tab height.
        if (uploadListAdapter == null) {
            uploadListAdapter = new UploadListAdapter(this.getActivity(), AppController.getUploadItems());
            uploadListAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    feedTabSetHeight();
                }
            });
            if (feedView != null) {
                uploadsList = (AListView) feedView.findViewById(R.id.uploadsList);
                uploadsList.setAdapter(uploadListAdapter);
            }
        }
        uploadListAdapter.notifyDataSetChanged();
        if (uploadsList != null) uploadsList.invalidate();

        AppController.setActiveFeedFragment(this);
        AppController.setActiveFeedisProfile(isProfile);
        // username starts empty, so the first resume with a stored username clears the list and
        // runs feedStart, which wires the list and, when logged in, starts loading. Later this
        // branch reruns only when the stored username changes; for the own profile, query and
        // title follow the new user.
        if (!username.equals(AppController.getInstance().getUsernameFromPreferences())) {
            username = AppController.getInstance().getUsernameFromPreferences();
            if (isOwnProfile) {
                profileUsername = username;
                query = username;
                title = AppController.getMe().getName();
            }
            clearAllItemsInTheFeed();
            feedStart(feedView);
        }
        // Refreshes the adapter, list visibility, action bar and feed tab height on every resume.
        TabActivity.actionBar.show();
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
        changeUIBasedOnFeedType();
        setActionBar();
        feedTabSetHeightAndDelay();
    }

    /**
     * Measures now and again 100 ms later, so a height that changed after layout (such as new
     * upload rows) is picked up; the delayed pass ignores a null pointer raised by views that are
     * gone.
     */
    public void feedTabSetHeightAndDelay() {
        feedTabSetHeight();
        if (getView() != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        feedTabSetHeight();
                    } catch (NullPointerException e) {
                    }
                }
            }, 100);
        }
    }

    /**
     * Delivered by the event bus while registered; it expects init to have set uploadListAdapter
     * and uploadsList.
     */
    public void onEvent(UploadEvent event) {
        uploadListAdapter.notifyDataSetChanged();
        uploadsList.invalidate();
        feedTabSetHeightAndDelay();
    }

    /**
     * Only hides the sadFace view; showGallery, hideGallery and feedStart all call it.
     */
    public void setVisibilitySadface() {
        feedView.findViewById(R.id.sadFace).setVisibility(View.GONE);
    }

    /**
     * Profile and gallery feeds use the white action bar style and the white back icon.
     */
    private boolean isWhiteBar() {
        return isProfile || feedType == FeedType.Gallery;
    }

    /**
     * The background image stub is inflated before the lookup, otherwise the image would be null.
     * Profiles attach the blurred image as a parallax header of the scroll view; other feeds
     * attach it to the list.
     */
    public void hideActionBarSpaces() {
        View status_bar_space = feedView.findViewById(R.id.status_bar_space2);
        if (status_bar_space != null) status_bar_space.setBackground(getResources().getDrawable(R.drawable.empty));
        inflateProfileBackgroundImage();
        VolleyImageView profileBackgroundImage = (VolleyImageView) feedView.findViewById(R.id.profileBackgroundImage);
        profileBackgroundImage.setVisibility(View.VISIBLE);
        profileBackgroundImage.applyBlur();
        View profileBackgroundImageFilter = feedView.findViewById(R.id.profileBackgroundImageFilter);
        profileBackgroundImageFilter.setVisibility(View.VISIBLE);

        if (scrollView == null) {
            scrollView = (CustomScrollView) feedView.findViewById(R.id.scrollView);
        }
        if (theListView == null) {
            theListView = (ListView) feedView.findViewById(R.id.list);
        }
        if (isProfile) {
            scrollView.addParallaxViewTop(profileBackgroundImage);
        } else {
            theListView.addParallaxedViewTop(profileBackgroundImage);
        }
    }

    /**
     * Inflates the gallery background stub only when the image view does not already exist,
     * because a stub can be inflated once.
     */
    public void inflateProfileBackgroundImage() {
        if (feedView != null) {
            VolleyImageView profileBackgroundImageTest = (VolleyImageView) feedView.findViewById(R.id.profileBackgroundImage);
            if (profileBackgroundImageTest == null) {
                ViewStub gallery_top_background_stub = (ViewStub) feedView.findViewById(R.id.gallery_top_background_stub);
                if (gallery_top_background_stub != null) gallery_top_background_stub.inflate();
            }
        }
    }

    /**
     * Rebuilds the action bar for this feed; any exception inside is logged instead of thrown.
     * Buttons are hidden first and then only the hashtag subscribe button and, for fragments above
     * the stack root, the back button are shown again.
     */
    public void setActionBar() {
        if (getActivity() != null) {
            try {
                if (tabActivity != null) {
                    TabActivity.actionBar.show();
                    if (title != null && !title.isEmpty()) {
                        TabActivity.setActionBarTitle(title, isWhiteBar());
                    } else {
                        TabActivity.setActionBarShowLogo(isWhiteBar());
                    }
                }

                // When the list is deep (first visible position above 5), it jumps to position 2
                // first so the smooth scroll to the top covers only a short distance.
                View.OnClickListener scrollToTop = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (scrollView != null) {
                            if (scrollView.getScrollY() > 0)
                                scrollView.smoothScrollTo(0, 0);
                        }
                        if (theListView != null) {
                            if (theListView.getFirstVisiblePosition() > 5) {
                                theListView.setSelection(2);
                            }
                            theListView.smoothScrollToPosition(0);
                        }
                    }
                };
                if (titleView != null) titleView.setOnClickListener(scrollToTop);
                if (logoImage != null) logoImage.setOnClickListener(scrollToTop);

                // The left button gets 10 dp left padding unless the action bar has been moved.
                if (leftButton == null) {
                    DLog.e(TAG, "leftButton was null, we want to set padding on it");
                }
                else if (!TabActivity.isActionBarMoved())
                    leftButton.setPadding(UIHelper.convertDpToPixel(10), 0, 0, 0);
                else
                    leftButton.setPadding(0, 0, 0, 0);

                TabActivity.setActionBarHideButtons();

                if (feedType == FeedType.Hash && rightButtonSecond != null) {
                    rightButtonSecond.setVisibility(View.VISIBLE);
                    if (isSubscribed) {
                        rightButtonSecond.setImageResource(R.drawable.m_check);
                    } else {
                        rightButtonSecond.setImageResource(R.drawable.m_add);
                    }
                    // Flips the local subscription flag and icon at once, then sends the request;
                    // the server reply does not change the flag.
                    rightButtonSecond.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isSubscribed = !isSubscribed;
                            if (isSubscribed) {
                                rightButtonSecond.setImageResource(R.drawable.m_check);
                            } else {
                                rightButtonSecond.setImageResource(R.drawable.m_add);
                            }
                            callSubscribeToHash(query);
                        }
                    });
                }
                // backStackEntryPosition comes from the arguments; a value of 0 means the root of
                // the tab, which gets no back button.
                if (backStackEntryPosition > 0 && leftButton != null) {
                    leftButton.setVisibility(View.VISIBLE);
                    if (isWhiteBar()) {
                        leftButton.setImageResource(R.drawable.m_previous_white);
                    } else {
                        leftButton.setImageResource(R.drawable.m_previous);
                    }
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getActivity() != null)
                                getActivity().onBackPressed();
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "setActionBar exception "+ e);
            }
        }
    }

    /**
     * Instance retention is off, so a recreated fragment goes through init with fresh arguments or
     * saved state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(false);
        this.inflater = inflater;
        return init(inflater, container, savedInstanceState);
    }

    /**
     * Caps the feed tab so the list fits under the action bars and any upload rows. Example:
     * screen height 1920, actionBarSize 168, no nav bar, not a profile, no uploads: 1920 - 336 - 0
     * + convertDpToPixel(24); if that returns 72, the cap is 1656.
     */
    public void feedTabSetHeight() {
        int uploadsHeight = 0;
        // Upload rows count only when upload items exist and the list has been found.
        if (AppController.getUploadItems().size() > 0 && uploadsList != null) uploadsHeight = uploadsList.getMeasuredHeight();
        Point screenSize = TabActivity.getScreenSize();
        int screenHeight;
        if (!UIHelper.hasNavBar(getActivity())) {
            if (isProfile)
                screenHeight = actionBarSize * 3;
            else
                screenHeight = actionBarSize * 2;
        }
        else {
            // With a nav bar one bar height fewer is subtracted, and the feed tab padding is reset
            // to zero.
            if (isProfile)
                screenHeight = actionBarSize * 2;
            else
                screenHeight = actionBarSize ;
            if (feedTab != null) feedTab.setPadding(0, 0, 0, 0);
        }
        int newMaxHeight = screenSize.y - screenHeight - uploadsHeight + UIHelper.convertDpToPixel(24);
        if (feedTab != null && maxHeight != newMaxHeight) {
            maxHeight = newMaxHeight;
            feedTab.setMaxHeight(maxHeight);
            feedTab.invalidate();
        }
    }

    /**
     * Convenience form with no saved state, so only the fragment arguments decide the feed type.
     */
    public View init(LayoutInflater inflater, ViewGroup container) {
         return init(inflater, container, null);
    }

    /**
     * Resets the paging cursor, then sets the feed fields from the bundle. Each type string is
     * checked on its own; with no type at all the fragment becomes the main feed. Views are looked
     * up only when missing, so a second call reuses feedView.
     */
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tab = TabActivity.getActiveTab();
        offset = 0;
        lastEntryDate = 0;
        reachedBottom = false;
        this.container = container;
        this.inflater = inflater;
        tabActivity = (TabActivity) getActivity();
        // A saved state bundle takes precedence over the fragment arguments when it carries a type.
        Bundle args = savedInstanceState;
        if (args == null || args.getString("type") == null) {
            args = getArguments();
        }
        if (args != null && args.getString("type") != null) {
            // Only a positive count replaces the current position.
            if (args.getInt("BackStackEntryCount") > 0) backStackEntryPosition = args.getInt("BackStackEntryCount");
            if ( args.getString("type").equals("username") ) {
                String username = args.getString("username");
                profileUsername = username;
                String display = args.getString("display");
                query = username;
                title = display;
                if (AppController.isLogged()) {
                    Me me = AppController.getMe();
                    // Marks the own profile when the logged-in user's name matches the requested
                    // username.
                    if (me.getUsername().equals(username)) {
                        isOwnProfile = true;
                    }
                }
            }
            if ( args.getString("type").equals("hashtag") ) {
                String hashtag = args.getString("hashtag");
                title = "#" + hashtag;
                query = hashtag;
                feedType = FeedType.Hash;
                // Asks the server whether the user follows this hashtag; the reply updates
                // isSubscribed and the action bar.
                checkSubscriptionToChannel(hashtag);
            }
            if ( args.getString("type").equals("id") ) {
                String id = args.getString("id");
                isAnId = true;
                idToLoad = id;
            }
            if ( args.getString("type").equals("category") ) {
                String category = args.getString("category");
                isCategory = true;
                query = category;
                title = category;
            }
            if ( args.getString("type").equals("gallery") ) {
                feedType = FeedType.Gallery;
                String uid = args.getString("uid");
                // A uid containing "echo@" marks an echo gallery; only those galleries advance
                // lastEntryDate, so other galleries page by offset.
                isEcho = (uid != null && uid.contains("echo@"));
                query = uid;
                title = args.getString("title");
                checkSubscriptionToChannel(uid, true);
            }
        } else { // is in a feed
            feedType = FeedType.Feed;
            isAfterAnimation = true;
            title = "";
        }

        // The layout is chosen by isProfile and feedType at this point and inflated only once per
        // fragment object.
        if (feedView == null) {
            initFeedView(container);
        }
        if (scrollView == null) {
            scrollView = (CustomScrollView) feedView.findViewById(R.id.scrollView);
        }
        if (uploadsList == null) {
            uploadsList = (AListView) feedView.findViewById(R.id.uploadsList);
        }
        uploadsList.setVisibility(View.VISIBLE);
        // A new upload adapter over the shared AppController upload items is made on every init.
        uploadListAdapter = new UploadListAdapter(this.getActivity(), AppController.getUploadItems());
        uploadsList.setAdapter(uploadListAdapter);

        // A local variable; the theListView field is filled later by feedStart or
        // hideActionBarSpaces.
        ListView theListView = (ListView) feedView.findViewById(R.id.list);
        feedTab = (MaxHeightRelativeLayout) feedView.findViewById(R.id.feedTab);

        // Without a nav bar the soft menu background is hidden; with one, the list gets 96 dp
        // bottom padding.
        if (!UIHelper.hasNavBar(getActivity())) {
            feedView.findViewById(R.id.soft_ui_menu_background).setVisibility(View.INVISIBLE);
        } else {
            if (theListView != null) {
                theListView.setPadding(0, 0, 0, UIHelper.convertDpToPixel(96)); //NAVBAR
            } else {DLog.e(TAG, "theListView was null when we wanted to set padding");}
        }

        // A swipe reloads from the first page through restartFeed.
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                restartFeed();
            }
        };
        swipeLayout = (SwipeRefreshLayout) feedView.findViewById(R.id.swipe_container);
        // Set the listener to be notified when a refresh is triggered via the swipe gesture.
        swipeLayout.setOnRefreshListener(refreshListener);
        // Configure the refreshing colors
        swipeLayout.setColorSchemeResources(R.color.g_COLOR_NAVY,
                R.color.g_COLOR_ORANGE,
                R.color.g_COLOR_NAVY,
                R.color.g_COLOR_ORANGE);

        swipeLayout.setProgressBackgroundColor(R.color.white);

        // The footer is added once; parseJsonFeed removes it and clears this field at the end of
        // the feed, so a later init adds a new footer.
        if (feed_bottom_progress == null) {
            feed_bottom_progress = inflater.inflate(R.layout.feed_bottom_progress, null, false);
            theListView.addFooterView(feed_bottom_progress);
        }
        return feedView;
    }

    /**
     * Profile layout first, then the plain layout for the main feed, and the header layout for all
     * other types.
     */
    public void initFeedView(ViewGroup container) {
        if (isProfile) {
            feedView = inflater.inflate(R.layout.feed_3_with_profile, container, false);
        } else if (feedType == FeedType.Feed) {
            feedView = inflater.inflate(R.layout.feed_3, container, false);
        } else {
            feedView = inflater.inflate(R.layout.feed_3_with_header, container, false);
        }
    }

    /**
     * Clears viewLikes, which only affects profile URLs, and reloads from the first page.
     */
    public void reloadPosts() {
        viewLikes = false;
        restartFeed();
    }

    /**
     * Hides the sadFace view, sets viewLikes so profile URLs add echo=1, and reloads from the
     * first page.
     */
    private void reloadLikes() {
        hideGallery();
        viewLikes = true;
        restartFeed();
    }

    public void changeUIBasedOnFeedType() {
        // Turns the RGBA processing override off before showing the list.
        HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(false);
        switchFeedListOrGridUI();
    }

    /**
     * Registers the list as active even when it is null; a non-null list also needs listAdapter to
     * exist.
     */
    public void switchFeedListOrGridUI() {
        AppController.setActiveListView(theListView);
        if (theListView != null) {
            theListView.setVisibility(View.VISIBLE);
            listAdapter.notifyDataSetChanged();
        }
    }

    public void showGallery() {
        stopLoading();
        setVisibilitySadface();
    }

    public void hideGallery() {
        setVisibilitySadface();
    }

    /**
     * Setting offset to 0 makes the URL ask for the first page and makes the response handler
     * clear the list before parsing.
     */
    private void restartFeed() {
        offset = 0;
        lastEntryDate = 0;
        getFyuses(getURL_FEED());
    }

    /**
     * @param view The view that contains the feed list.
     */
    public void feedStart(View view) {
        if (view != null) {
            ids = new HashMap<>(0);
            if (theListView == null)
                theListView = (ListView) view.findViewById(R.id.list);
            AppController.setFeedScrollingFast(false);
            theListView.setOnDetectScrollListener(new OnDetectScrollListener() {
                @Override
                public void onUpScrolling() {
                    AppController.setFeedScrollingFast(true);
                }

                @Override
                public void onDownScrolling() {
                    AppController.setFeedScrollingFast(true);
                }

                @Override
                public void onScrollStopped() {
                    AppController.setFeedScrollingFast(false);
                    if (listAdapter != null) listAdapter.scrollingStopped();
                }

                // Both bottom callbacks fetch the next page only when no request is in flight, the
                // end has not been reached and the type supports paging.
                @Override
                public void onBottom() {
                    AppController.setFeedScrollingFast(false);
                    if (!isLoading && !reachedBottom && feedType != FeedType.Local && feedType != FeedType.Undecided && feedType != FeedType.Galleries)
                        getFyuses(getURL_FEED());
                }

                @Override
                public void onAlmostBottom() {
                    if (!isLoading && !reachedBottom && feedType != FeedType.Local && feedType != FeedType.Undecided && feedType != FeedType.Galleries)
                        getFyuses(getURL_FEED());
                }

                @Override
                public void onTop() {
                }

                @Override
                public void onOverScrolled(int scrollY) {
                    AppController.setFeedScrollingFast(false);
                }

                // Pulling past the top reloads the feed from the first page.
                @Override
                public void onOverScrolledTop() {
                    restartFeed();
                }

                @Override
                public void onFling() {
                    AppController.setFeedScrollingFast(true);
                }

                // Prefetches when fewer than limit entries remain past the fling target. Example:
                // 24 loaded, fling to position 13: 24 <= 13 + 12, so the next page is requested.
                // Unlike onBottom it does not exclude Undecided or Galleries.
                @Override
                public void onFlingFromPosition(int position) {
                    if (listAdapter != null) listAdapter.touching();
                    AppController.setFeedScrollingFast(true);
                    if (!isLoading && !reachedBottom && feedType != FeedType.Local && fyuses.size() <= position + limit)
                        getFyuses(getURL_FEED());
                }

                @Override
                public void onTouching() {
                    if (listAdapter != null) listAdapter.touching();
                }

                @Override
                public void onScrollSlow() {
                    AppController.setFeedScrollingFast(false);
                }

                @Override
                public void onScrolling(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (listAdapter != null) {
                        listAdapter.scrolling(firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            });

            theListView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });

            // Clears the loading flag so the new feed can page.
            stopLoading();
            TabActivity.actionBar.show();
            fyuses = new ArrayList<>();
            listAdapter = new FeedListAdapterNew((TabActivity) getActivity(), fyuses);
            listAdapter.setParentFragment(this);
            theListView.setAdapter(listAdapter);
            // Gallery feeds pass the active gallery item from TabActivity to the adapter.
            if (feedType == FeedType.Gallery) {
                GalleryItem galleryItem = TabActivity.getActiveGalleryItem();
                listAdapter.setGalleryItem(galleryItem);
            }

            AppController.setActiveListView(theListView);
            // Replaces the shared static height used by feedTabSetHeight.
            actionBarSize = UIHelper.actionbarSize;

            AppController.setActiveFeedisProfile(isProfile);
            if (AppController.isLogged()) {
                if (isProfile) {
                    if (isOwnProfile) {
                        feedType = FeedType.Galleries;
                        setVisibilitySadface();
                        hideNuts();
                    } else {
                        feedType = FeedType.Posts;
                        setVisibilitySadface();
                        hideNuts();
                    }
                    changeUIBasedOnFeedType();
                } else {
                    reloadPosts();
                }
            }
        }
    }

    private void getFyuses(String _url) {
        getFyuses(_url, Boolean.valueOf(false));
    }

    /**
     * Records the URL and flag for the retry task and logs the URL with the token masked. Loading
     * stays on until a response is parsed; on error nuts is shown and the same request is repeated
     * every 3 s, so scroll paging stays blocked meanwhile.
     */
    private void getFyuses(String _url, Boolean forceUpdate) {
        currentFeedUrl = _url;
        // mask the access token before logging the url
        DLog.i(TAG, "getFyuses url " + currentFeedUrl.replaceAll("access_token=[^&]*", "access_token=***"));
        currentForcingUpdate = forceUpdate;

        startLoading();

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                currentFeedUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Responses that arrive after the fragment is detached are dropped.
                if (response == null || !isAdded()) {
                    return;
                }
                hideNuts();
                if (offset == 0) {
                    clearAllItemsInTheFeed();
                }

                parseJsonFeed(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showNuts();
                feedView.postDelayed(getFyuses, 3000);
            }
        });

        // For the main feed's first page a cached first response is parsed in place of a network
        // request, without clearing the list first; parseJsonFeed drops the cache once it yields
        // entries.
        if (feedType == FeedType.Feed && offset == 0 && AppController.firstFeedResponse != null) {
            parseJsonFeed(AppController.firstFeedResponse);

        } else {
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    /**
     * Does nothing until the list, data and adapter all exist. Resetting ids lets re-fetched
     * entries count as new; the white background stays until parseJsonFeed clears it.
     */
    public void clearAllItemsInTheFeed() {
        if (theListView != null && fyuses != null && listAdapter != null) {
            theListView.setBackgroundColor(Color.WHITE);
            fyuses.clear();
            if (isAfterAnimation)
                theListView.invalidateViews();
            listAdapter.notifyDataSetChanged();
            ids = new HashMap<>(0);
        }
    }

    private void parseJsonFeed(JSONObject response) {
        parseJsonFeed(response, false);
    }

    /**
     * Null ids are never treated as duplicates.
     */
    private boolean isDuplicateId(String id) {
        return id != null && ids != null && ids.get(id) != null;
    }

    /**
     * A response without an "entries" array is taken as one entry (the id request), which also
     * ends paging and removes the footer. Example: a page of 12 moves offset from 0 to 12; a later
     * empty page sets reachedBottom and, if offset is still 0, shows the sadFace view.
     */
    private void parseJsonFeed(JSONObject response, boolean forceUpdate) {
        if (!isAdded())
            return;

        JSONArray feedArray;
        try {
            feedArray = response.getJSONArray("entries");
        } catch (JSONException jsonExcps) {
            /*
               User requested a specific fyuseId
               feedArray with 1 entry is created and the reached bottom flag is set
            */
            feedArray = new JSONArray();
            feedArray.put(response);
            reachedBottom = true;
            // remove the progressbar
            if (theListView != null && feed_bottom_progress != null) {
                try {
                    // If removing the footer throws ClassCastException, the footer is hidden
                    // instead and the field is kept.
                    theListView.removeFooterView(feed_bottom_progress);
                    feed_bottom_progress = null;
                }catch (ClassCastException cce){
                    setVisibility(feed_bottom_progress, View.GONE);
                }
            }
        }
        // A single entry on the first page disables swipe refresh.
        if (feedArray.length() == 1 && offset == 0) {
            swipeLayout.setEnabled(false);
        }
        // offset counts every received entry, duplicates included, unless the call forces an
        // update.
        if (feedArray.length() > 0 && !forceUpdate)
            offset += feedArray.length();
        if (feedArray.length() == 0) {
            reachedBottom = true;
            // remove the progressbar
            if (theListView != null && feed_bottom_progress != null) {
                try {
                    theListView.removeFooterView(feed_bottom_progress);
                    feed_bottom_progress = null;
                } catch (ClassCastException cce) {
                    setVisibility(feed_bottom_progress, View.GONE);
                }
            }
            stopLoading();
            if (offset == 0 && feedView != null) {
                setVisibility(feedView.findViewById(R.id.sadFace), View.VISIBLE);
            }
        } else {
            setVisibility(feedView.findViewById(R.id.sadFace), View.GONE);
            final JSONArray feedArrayFinal = feedArray;
            AppController.firstFeedResponse = null;
            parseJsonFeed(feedArrayFinal, this);
        }
    }

    /**
     * Adds each unseen entry to fyuses and builds a work item for it. The last entry's "j" value,
     * or "i" when "j" is absent, becomes lastEntryDate, except for non-echo galleries. An entry
     * missing these or "a" is skipped before its id is recorded.
     */
    private void parseJsonFeed(JSONArray feedArrayFinal, Fragment fragment) {
        ArrayList<DpaWorkItem> workItems = new ArrayList<>();
        int highestPriority = DownloadProcessAgent.getInstance().getHighestPriority();
        int duplicates = 0;
        for (int i = 0; i < feedArrayFinal.length(); i++) {
            try {
                JSONObject feedObj = (JSONObject) feedArrayFinal.get(i);
                if (feedType != FeedType.Gallery || isEcho)
                    lastEntryDate = feedObj.has("j") ? feedObj.getInt("j") :feedObj.getInt("i");
                String id = feedObj.getString("a");
                if (!isDuplicateId(id)) {
                    ids.put(id, 0);
                    try {
                        // Earlier entries get higher priority. Example: highest priority 0 with 12
                        // entries gives 12 down to 1; highest priority 50 gives 50 down to 39.
                        int priority = (highestPriority < 1) ? (highestPriority-i)+feedArrayFinal.length() : highestPriority-i;
                        FyuseDescriptor fyuseDescriptor = new FyuseDescriptor(feedObj);
                        DpaWorkItem workItem = new DpaWorkItem(fyuseDescriptor, priority, fyuseDescriptor.getFeedResolution());
                        workItem.addFragment(fragment);
                        FeedDecider.getInstance().checkAndFallbackToHighRes(workItem);
                        workItem.notifyPriorityChange(priority);
                        workItems.add(workItem);
                        fyuses.add(fyuseDescriptor);
                    } catch (JSONException ignored) {
                        String msg = "skipping " + id + " due to JSONException, investigate";
                        DLog.w(TAG, msg);
                        Log.w(TAG, msg);
                    }
                } else {
                    duplicates++;
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // All new work items go to FeedDecider in one call.
        FeedDecider.getInstance().queueWorkItems(workItems);

        stopLoading();

        // The main feed refreshes the adapter on the UI thread; other feeds only mark a pending
        // display. In both cases the adapter is refreshed again on the current thread below.
        if (isAfterAnimation) {
            DLog.d("AppEvent", LogIndicatorType.FY_FEED_FETCH_ENTRIES_SUCCESS.getMessage());
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.notifyDataSetChanged();
                        if (theListView != null) {
                            theListView.setBackground(null);
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        } else {
            isPendingDisplay = true;
        }
        theListView.setBackground(null);
        listAdapter.notifyDataSetChanged();
        theListView.invalidate();
    }

    /**
     * Requests the users who refyused an entry, sending the token in the URL, and passes the reply
     * to parseRefyusedBy for that item.
     */
    private void getRefyusedByFromServer(final String fyuseId, final FyuseDescriptor item) {
        String json = "https://www.feed-service.example/api/1.4/data/refyuse/users/" + fyuseId +"?access_token=" + AppController.getToken();
        StringRequest jsonReq = new StringRequest(Request.Method.GET, json, responseListener(item), errorListener());
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    private Response.Listener<String> responseListener(final FyuseDescriptor item) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    parseRefyusedBy(item, jsonObj);
                } catch (JSONException e) {
                    DLog.e(TAG, "JSON error: " + e.toString());
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Logs the error and prints a new Throwable's stack trace, which is the current call stack,
     * not the request's.
     */
    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e(TAG, "volley error from unit test: " + error.toString());
                Throwable throwable = new Throwable();
                throwable.printStackTrace();
            }
        };
    }

    /**
     * Each user in "entries" becomes a FeedUserItem passed to item.setRefyusedBy. "k" is optional
     * and only set when present; a missing required field throws and stops the loop, with earlier
     * users already passed on.
     */
    private void parseRefyusedBy(FyuseDescriptor item, JSONObject jsonObj) throws JSONException {
        JSONArray reFyusers = jsonObj.getJSONArray("entries");
        for (int i = 0; i < reFyusers.length(); i++) {
            JSONObject reFyuserJson = reFyusers.getJSONObject(i);
            FeedUserItem refyuser = new FeedUserItem();

            refyuser.setUserName(reFyuserJson.getString("e"));
            refyuser.setDisplayName(reFyuserJson.getString("f"));
            refyuser.setDescription(reFyuserJson.getString("o"));
            refyuser.setThumb(reFyuserJson.getString("g"));

            if (!reFyuserJson.isNull("k")) {
                refyuser.setFollowingYou(reFyuserJson.getInt("k") > 0);
            }

            refyuser.setVerified(reFyuserJson.getInt("h") > 0);

            item.setRefyusedBy(refyuser);
        }
    }

    /**
     * If the direct call throws, the selection is posted to the UI thread through tabActivity.
     */
    public void listViewScrollToTop() {
        if (theListView != null) {
            try {
                theListView.setSelection(0);
            } catch (Exception e1) {
                tabActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        theListView.setSelection(0);
                    }
                });
            }
        }
    }

     /**
      * Both overloads pass the gallery flag as a string: "0" for channels, "1" for galleries.
      */
     private void checkSubscriptionToChannel(final String uid) {
        checkSubscriptionToChannel(uid, "0");
    }

    private void checkSubscriptionToChannel(final String uid, boolean gal) {
        checkSubscriptionToChannel(uid, gal ? "1" : "0");
    }

    /**
     * Checks if the user is subscribed to a channel.
     * <p/>
     * @param uid The id representing the channel.
     * @param gal Set to "1" if the channel is a gallery, otherwise "0".
     */
    private void checkSubscriptionToChannel(final String uid, final String gal) {
        // The reply field "s" equal to 1 means subscribed; the action bar is rebuilt so the
        // subscribe icon matches. Replies after detach are ignored and failures are only logged.
        String json = "https://www.feed-service.example/api/1.4/channels/check?access_token=" + AppController.getToken() + "&key=" + RestApi.keyForWeb2(null)
                + "&uid=" + uid + "&gal=" + gal;
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                json, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null || !isAdded()) {
                    return;
                }
                try {
                    isSubscribed = response.getInt("s") == 1;
                    setActionBar();
                } catch (JSONException e) {
                    Log.e(TAG, "checkSubscriptionToChannel JSONException" + e.toString());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "checkSubscriptionToChannel error"+ error);
            }
        }) ;
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    /**
     * Hands the displayed descriptors to FeedDecider before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (fyuses != null)
            FeedDecider.getInstance().closeFragment(fyuses);
        super.onDestroy();
    }

    /**
     * Reads the platform's status bar height resource; returns 0 when it is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public String toString() {
        return "{FeedFragment|" + this.getTag() + "}";
    }

    /**
     * Posts uid and gal "0" as form fields; the body does not carry isSubscribed, and the reply is
     * ignored.
     */
    private void callSubscribeToHash(final String uid) {
        AppController.getInstance();
        String json = "https://www.feed-service.example/api/1.4/channels/set?access_token=" + AppController.getToken() + "&key=" + RestApi.keyForWeb2(null);

        Response.Listener<String> callback = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
        Response.ErrorListener errorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "callSubscribeToHash error" + error);
            }
        };

        StringRequest jsonReq = new StringRequest(Request.Method.POST, json, callback, errorCallback) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("gal", "0");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only query and title are saved; without a "type" key, init takes the feed type from the
        // arguments on restore.
        outState.putString("query", query);
        outState.putString("title", title);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so restored query and title replace the values init set from
        // the arguments.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            title = savedInstanceState.getString("title");
        }
        super.onActivityCreated(savedInstanceState);
    }

}
