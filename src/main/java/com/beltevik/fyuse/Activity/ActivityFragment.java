/*
 * Runs a screen with two lists: activity entries and message threads, switched by two tabs, plus a
 * list of uploads. Nearly all of its state is static, so lists, cursors and flags are shared by
 * every instance and stay set when the view is rebuilt. Each list pages backwards with a "before"
 * timestamp cursor: a refresh uses the current time in seconds, and later pages use the date of
 * the last entry parsed. While the messages tab shows, a Timer polls for newer threads with an
 * "after" cursor and puts them at the top. A paused flag stops polls while a message request is in
 * flight or after a local pause broadcast. onCreateView builds the views, onStart, onResume and
 * onHiddenChanged call resumeWithVisibility to load, and onPause, onStop and tab switches cancel
 * the timer.
 */
package com.beltevik.fyuse.Activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.CachedUsers;
import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.GlobalConstants;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.UploadListAdapter;
import com.beltevik.fyuse.data.MessageThread;
import com.beltevik.fyuse.events.UploadEvent;
import com.beltevik.fyuse.feed.AListView;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.ListView;
import com.beltevik.fyuse.feed.OnDetectScrollListener;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.messaging.MessageThreadAdapter;
import com.beltevik.fyuse.messaging.MessagingFragment;
import com.beltevik.fyuse.util.ParseUtils;
import com.beltevik.fyuse.volley.cJsonObjectRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view and list field is static and is reassigned by each onCreateView, so the static
 * helpers below always act on the most recently inflated layout.
 */
public class ActivityFragment extends Fragment {
    private final static String BASE_URL = "https://www.photoapp.example/api/1.4/user/activity";
    private final static String MESSAGE_BASE_URL = "https://www.photoapp.example/api/1.2/user/msg";

    /**
     * Compared with TabActivity.getActiveTab() in isInBackground to tell whether this screen's tab
     * is the one in front.
     */
    private final static int tab = 3;
    /**
     * Starts true so scroll callbacks cannot load before the view is set up. stopLoading clears it
     * at the end of onCreateView. It stays true while an activity request is pending, so scrolling
     * queues at most one page at a time.
     */
    private static boolean isLoading = true;
    /**
     * Set true by every message request until its response or error arrives, and by
     * pauseMessagePolling. The timer task skips its poll while this is set.
     */
    private static boolean paused = false;
    /**
     * Action of the local broadcast that bReceiver turns into pauseMessagePolling.
     */
    public static final String PAUSE_POLLING_MSG = "beltevik.android.PAUSE_POLLING_MSG";

    /**
     * Date of the last activity entry parsed, sent as "before" for the next page. A value of 0
     * makes the next parseJson clear the list before adding entries.
     */
    private static long lastEntryDate = 0;
    /**
     * Set when a page holds fewer than 10 entries or the server reports failure. It stops
     * scroll-triggered loads until a refresh clears it.
     */
    private static boolean reachedBottom = false;

    static private List<ActivityItem> items;
    private static ActivityListAdapter adapter;
    private static AListView uploadsList;
    private static ListView theListView;
    static private SwipeRefreshLayout swipeLayout;
    private static UploadListAdapter uploadListAdapter;
    /**
     * Username the activity list was last loaded for. resumeWithVisibility reloads when the stored
     * username differs, so a change of account refreshes the list.
     */
    private static String username = "";

    private static boolean isMessagingLoading = true;
    /**
     * "before" cursor for message pages: the date of the last thread in the last page parsed.
     */
    private static long messageLastEntryDate = 0;
    /**
     * "after" cursor for polling: the date of the first thread of a refresh, or of the first entry
     * of a poll. While it is 0 the timer task sends no request.
     */
    private static long messageAfterEntryDate = 0;
    private static boolean messagingReachedBottom = false;

    static private List<MessageThread> messages;
    private static MessageThreadAdapter messagesAdapter;

    private static View loadingView;

    private static TextView activityTab;
    private static TextView messagesTab;
    private static View selector_right;
    private static View selector_left;
    /**
     * Null whenever polling is off. startTimer is only called when this is null, and cancelTimer
     * sets it back to null.
     */
    private static Timer timer;

    private static ListView messagingListView;

    /**
     * Root of the latest inflated layout. The static show/hide helpers find their views through
     * it.
     */
    private static View v;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so the pause broadcast only
     * works while a view exists.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // getAction() can be null for an intent without an action, and calling equals on it
            // would then throw. Only intents matching the PAUSE_POLLING_MSG filter reach here.
            if (action.equals(PAUSE_POLLING_MSG))
                pauseMessagePolling();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_layout, container, false);
        // The background behind the soft navigation buttons is hidden on devices without a
        // navigation bar.
        if (!UIHelper.hasNavBar(getActivity())) {
            View soft_ui_menu_background = v.findViewById(R.id.soft_ui_menu_background);
            soft_ui_menu_background.setVisibility(View.INVISIBLE);
        }
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PAUSE_POLLING_MSG);
        bManager.registerReceiver(bReceiver, intentFilter);

        // setUpTabs reads its views through v, so it must run after the inflate above.
        setUpTabs();

        uploadsList = (AListView)v.findViewById(R.id.uploadsList);
        uploadsList.setVisibility(View.VISIBLE);
        // The adapter wraps AppController's upload items. resumeWithVisibility and onEvent refresh
        // it when those items change.
        uploadListAdapter = new UploadListAdapter(getActivity(), AppController.getUploadItems());
        uploadsList.setAdapter(uploadListAdapter);


        loadingView = v.findViewById(R.id.progressBar);

        messagingListView = (ListView)v.findViewById(R.id.messagingList);
        // Only onBottom and onFlingFromPosition act. Both load the next page of threads unless one
        // is loading or the last page was short.
        messagingListView.setOnDetectScrollListener(new OnDetectScrollListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {

            }

            @Override
            public void onScrollStopped() {

            }

            @Override
            public void onBottom() {
                if (!isMessagingLoading && !messagingReachedBottom) {
                    ActivityFragment.getMessagesJSON(false);
                }
            }

            @Override
            public void onAlmostBottom() {

            }

            @Override
            public void onOverScrolled(int height) {

            }

            @Override
            public void onOverScrolledTop() {

            }

            @Override
            public void onScrollSlow() {

            }

            @Override
            public void onFling() {

            }

            @Override
            public void onFlingFromPosition(int pos) {
                // Loads early when a fling lands within 24 rows of the end. For example, with 50
                // threads a fling from position 26 gives 26 + 24 = 50 >= 50, so it loads, while
                // position 25 does not.
                if (!isMessagingLoading && !messagingReachedBottom && ((pos + 24) >= ActivityFragment.messages.size())) {
                    ActivityFragment.getMessagesJSON(false);
                }
            }

            @Override
            public void onTouching() {

            }

            @Override
            public void onTop() {

            }

            @Override
            public void onScrolling(int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

            }
        });

        theListView = (ListView)v.findViewById(R.id.activityList);
        theListView.setOnDetectScrollListener(new OnDetectScrollListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {

            }

            @Override
            public void onScrollStopped() {

            }

            @Override
            public void onBottom() {
                // Pages on from lastEntryDate. The isLoading check keeps repeated bottom callbacks
                // from queuing duplicate requests.
                if (!isLoading && !reachedBottom)
                    getJSON(false);
            }

            @Override
            public void onAlmostBottom() {

            }

            @Override
            public void onOverScrolled(int height) {

            }

            @Override
            public void onOverScrolledTop() {

            }

            @Override
            public void onScrollSlow() {

            }

            @Override
            public void onFling() {

            }

            @Override
            public void onFlingFromPosition(int pos) {
                // Same 24-row lead as the messages list. With 30 entries, a fling at position 6 or
                // later fetches the next page.
                if (!isLoading && !reachedBottom && ((pos + 24) >= items.size()))
                    getJSON(false);
            }

            @Override
            public void onTouching() {

            }

            @Override
            public void onTop() {

            }

            @Override
            public void onScrolling(int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

            }
        });

        // Each new view starts with an empty list, so entries held from an earlier view are
        // dropped here and are loaded again by resumeWithVisibility.
        items = new ArrayList<ActivityItem>();
        adapter = new ActivityListAdapter(getActivity(), items);
        theListView.setAdapter(adapter);



        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // The spinner is turned on before startLoading, which then sees isRefreshing() as
                // true and keeps the separate progress bar hidden.
                swipeLayout.setRefreshing(true);

                startLoading();
                getJSON(true);
            }
        };



        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(refreshListener);
        swipeLayout.setColorSchemeResources(R.color.g_COLOR_ORANGE, R.color.g_COLOR_NAVY,
                R.color.g_COLOR_ORANGE, R.color.g_COLOR_NAVY);

        // Clears isLoading so scrolling can load. The first request is not sent here but from
        // resumeWithVisibility.
        stopLoading();

        return v;
    }

    /**
     * The Handler is bound to the calling thread, here the main thread. The TimerTask runs on the
     * Timer's own thread and only posts to that handler, so getAfterMessages and every list change
     * happen on the main thread. The first run has no delay, and later runs follow every
     * POLLING_INTERVAL_MESSAGES milliseconds.
     */
    private static void startTimer() {
        final Handler handler = new Handler();

        timer = new Timer();
        // A new timer clears any earlier pause unless a full message load is still in flight, so
        // polling resumes unless a request sets paused again.
        paused = isMessagingLoading;
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // No poll until a full load has set the after cursor, and none while another
                // message request is pending. A poll running longer than one interval therefore
                // never overlaps the next.
                if (!paused && (messageAfterEntryDate != 0)) {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                getAfterMessages();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        };
        timer.schedule(doAsynchronousTask, 0, GlobalConstants.POLLING_INTERVAL_MESSAGES);
    }

    /**
     * Switching is decided by which selector bar is visible: the left one while activity shows,
     * the right one while messages show.
     */
    private void setUpTabs() {
        activityTab = (TextView)v.findViewById(R.id.activityTab);
        selector_left = v.findViewById(R.id.selector_left);
        selector_right = v.findViewById(R.id.selector_right);
        activityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab only switches when the other list is the selected one.
                if (selector_right.getVisibility() == View.VISIBLE) switchToActivity();
            }
        });
        messagesTab = (TextView)v.findViewById(R.id.messagesTab);
        messagesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selector_left.getVisibility() == View.VISIBLE) switchToMessaging();
            }
        });
    }

    /**
     * Polling only runs while the messages tab shows, so leaving it stops the timer.
     */
    private void switchToActivity() {
        theListView.setVisibility(View.VISIBLE);
        swipeLayout.setVisibility(View.VISIBLE);
        messagingListView.setVisibility(View.GONE);

        activityTab.setTextColor(getResources().getColor(R.color.g_COLOR_NAVY));
        messagesTab.setTextColor(getResources().getColor(R.color.g_COLOR_NAVY_ALPHA));

        selector_left.setVisibility(View.VISIBLE);
        selector_right.setVisibility(View.INVISIBLE);

        cancelTimer();
    }

    /**
     * Each switch builds a new thread list and adapter and loads them from the current time. The
     * timer is started only if none is running, so tapping back and forth never leaves two timers.
     */
    private void switchToMessaging() {
        theListView.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);
        messagingListView.setVisibility(View.VISIBLE);

        selector_left.setVisibility(View.INVISIBLE);
        selector_right.setVisibility(View.VISIBLE);

        activityTab.setTextColor(getResources().getColor(R.color.g_COLOR_NAVY_ALPHA));
        messagesTab.setTextColor(getResources().getColor(R.color.g_COLOR_NAVY));

        messages = new ArrayList<MessageThread>();
        messagesAdapter = new  MessageThreadAdapter(getActivity(), messages);
        messagingListView.setAdapter(messagesAdapter);
        messagingReachedBottom = false;
        getMessagesJSON(true);

        if (timer == null) startTimer();
    }

    public static String getNowURL() {
        // As a side effect the cursor is reset to 0, so the next parseJson replaces the list
        // instead of appending. "before" is in whole seconds: for example, 5,999 ms becomes 5.
        lastEntryDate = 0;
        return BASE_URL + "?access_token=" + AppController.getToken() + "&before=" + ((System.currentTimeMillis() / 1000L));
    }

    private static String getContinueUrl() {
        // Asks for entries older than the last one already shown.
        return BASE_URL + "?access_token=" + AppController.getToken() + "&before=" + lastEntryDate;
    }

    private static String getMessageNowURL() {
        // Resets the message cursor so parseMessageJson clears the thread list before adding the
        // refreshed page.
        messageLastEntryDate = 0;
        return MESSAGE_BASE_URL + "?access_token=" + AppController.getToken() + "&before=" + ((System.currentTimeMillis() / 1000L));
    }

    private static String getMessageContinueUrl() {
        return MESSAGE_BASE_URL + "?access_token=" + AppController.getToken() + "&before=" + messageLastEntryDate;
    }

    private static String getMessageAfterUrl() {
        // Asks only for threads newer than the after cursor. Used by the timer's polls.
        return MESSAGE_BASE_URL + "?access_token=" + AppController.getToken() + "&after=" + messageAfterEntryDate;
    }



    /**
     * With isRefresh, the shown entries are cleared at once, before the request goes out. The same
     * flag is captured by the listener to choose how its reply is applied.
     */
    private void getJSON(boolean isRefresh) {
        if (isRefresh && items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }

        cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
                (isRefresh) ? getNowURL() : getContinueUrl(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Removes any earlier error view before the reply is shown.
                        hideNuts();
                        stopLoading();
                        if (response != null) {
                            try {
                            // A refresh's reply replaces the list, even when other entries
                            // (TabActivity.activityJSON) were parsed while it was on its way, and
                            // the list pages on from it again.
                            if (isRefresh) {
                                lastEntryDate = 0;
                                reachedBottom = false;
                            }
                            parseJson(response);
                            // The cat view stands in for the list when no supported entry was
                            // kept. This includes a page whose entries all had unknown types.
                            if (items.size() == 0) {
                                showCat();
                            } else {
                                hideCat();
                            }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the nuts view replaces the list. The list itself and its
                        // cursors are kept.
                        stopLoading();
                        showNuts();
                    }
                });
            AppController.getInstance().addToRequestQueue(jsonReq);
            // Called after queuing. The reply is delivered later through the queue, so isLoading
            // is already true by the time it arrives.
            startLoading();
    }

    /**
     * Static so the scroll listeners and resumeWithVisibility can call it. A refresh clears the
     * visible threads at once.
     */
    private static void getMessagesJSON(boolean isRefresh) {
        if (isRefresh && messages.size() > 0) {
            messages.clear();
            messagesAdapter.notifyDataSetChanged();
        }
        // Stops the timer from starting a poll while this page is loading.
        paused = true;
        cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
                (isRefresh) ? getMessageNowURL() : getMessageContinueUrl(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        paused = false;
                        hideMessageNuts();
                        stopMessageLoading();
                        if (response != null) {
                            try {
                                // Only a refresh moves the after cursor, because it is the only
                                // load whose first thread is the newest shown.
                                parseMessageJson(response, isRefresh);
                                if (messages.size() == 0) {
                                    showMessageCat();
                                } else {
                                    hideMessageCat();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            // On error, polling may go on, and the nuts view hides the thread list.
            @Override
            public void onErrorResponse(VolleyError error) {
                paused = false;
                stopMessageLoading();
                showMessageNuts();
            }
        });
        AppController.getInstance().addToRequestQueue(jsonReq);
        // loadingView is shared with the activity list, so one bar serves both.
        startMessageLoading();


    }

    /**
     * Runs on each timer tick that passes the pause check. No loading indicator is shown, and
     * failures are silent apart from clearing paused.
     */
    private static void getAfterMessages() {
        String url = getMessageAfterUrl();

        paused = true;
        cJsonObjectRequest jsonReq = new cJsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        paused = false;
                        if (response != null) {
                            try {
                                // New threads are merged at the top of the list. See
                                // parseAfterMessageJson.
                                parseAfterMessageJson(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                paused = false;
            }
        });
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    /**
     * The checks on v and the catch cover calls made when no view exists yet or the list view is
     * null, so these helpers only ever change visibility.
     */
    public void showCat() {
        try {
            if (v != null && v.findViewById(R.id.cat) != null) {
                v.findViewById(R.id.cat).setVisibility(View.VISIBLE);
                theListView.setVisibility(View.GONE);
            }
        } catch (NullPointerException ignored) {

        }
    }

    public void hideCat() {

        try {
            if (v != null && v.findViewById(R.id.cat) != null) {
                v.findViewById(R.id.cat).setVisibility(View.GONE);
                theListView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException ignored) {};

    }

    /**
     * Shown by the activity error listener and hidden again by the next successful reply.
     */
    public void showNuts() {
        try {
            if (v != null && v.findViewById(R.id.nuts) != null) {
                v.findViewById(R.id.nuts).setVisibility(View.VISIBLE);
                theListView.setVisibility(View.GONE);
            }
        } catch (NullPointerException ignored) {}
    }

    public void hideNuts() {
        try {
            if (v != null && v.findViewById(R.id.nuts) != null) {
                v.findViewById(R.id.nuts).setVisibility(View.GONE);
                theListView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException ignored) {}
    }

    /**
     * Uses the same cat view as the activity list, but hides the thread list instead.
     */
    public static void showMessageCat() {
        try {
            if (v != null && v.findViewById(R.id.cat) != null) {
                v.findViewById(R.id.cat).setVisibility(View.VISIBLE);
                messagingListView.setVisibility(View.GONE);
            }
        } catch (NullPointerException ignored) {

        }
    }

    public static void hideMessageCat() {

        try {
            if (v != null && v.findViewById(R.id.cat) != null) {
                v.findViewById(R.id.cat).setVisibility(View.GONE);
                messagingListView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException ignored) {};

    }

    /**
     * Shares the nuts view with the activity list and hides the thread list.
     */
    public static void showMessageNuts() {
        try {
            if (v != null && v.findViewById(R.id.nuts) != null) {
                v.findViewById(R.id.nuts).setVisibility(View.VISIBLE);
                messagingListView.setVisibility(View.GONE);
            }
        } catch (NullPointerException ignored) {}
    }

    public static void hideMessageNuts() {
        try {
            if (v != null && v.findViewById(R.id.nuts) != null) {
                v.findViewById(R.id.nuts).setVisibility(View.GONE);
                messagingListView.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException ignored) {}
    }

    /**
     * Called for network replies and for the stored TabActivity.activityJSON. Any reply first
     * stops the swipe spinner. A success value of 0 or less marks the end of the list and changes
     * nothing else.
     */
    private void parseJson(JSONObject response) throws JSONException {
        CachedUsers cachedUsers = AppController.getCachedUsers();
        swipeLayout.setRefreshing(false);
        int success = response.getInt("success");
        if (success > 0) {
            // A cursor of 0 means this is the first page, so existing entries are cleared.
            if (lastEntryDate == 0) {
                theListView.invalidateViews();
                items.clear();
                adapter.notifyDataSetChanged();
            }
            JSONArray entries = response.getJSONArray("entries");
            int len = entries.length();
            // A short page marks the end. For example, 7 entries gives 7 < 10, so reachedBottom is
            // set and scrolling stops asking.
            if (len < 10) reachedBottom = true;


            for (int i = 0; i < len; i++) {

                JSONObject entry = (JSONObject) entries.get(i);

                ActivityItem item = new ActivityItem();
                // "t" is an index into ActivityType's declared order. An index outside the range,
                // negative or too large, throws and is ignored, leaving type null, so the entry is
                // dropped below.
                int type = entry.getInt("t");
                try {
                    item.type = ActivityType.values()[type];
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }

                item.displayName = entry.getString("f");
                item.userName = entry.getString("e");
                item.userThumbURL = entry.getString("g");
                item.seen = entry.getInt("d");
                // Any missing key among "f", "e", "g", "d" and "b" makes getString or getInt throw
                // a JSONException. That ends parsing of the rest of the page, and the caller
                // catches it.
                item.date = entry.getInt("b");

                FeedUserItem user = new FeedUserItem();
                user.setDisplayName(item.displayName);
                user.setThumb(item.userThumbURL);
                user.setUserName(item.userName);
                // "h" is optional. Without it, verified is left unset on both the item and the
                // cached user.
                if (entry.has("h")) {
                    item.verified = entry.getInt("h") > 0;
                    user.setVerified(item.verified);
                }
                // Every entry's user is cached, including entries that turn out to be unsupported
                // and are not shown.
                cachedUsers.add(user);

                // The cursor is taken from the last entry before the type check. An unsupported
                // last entry still moves paging past it.
                if (i == len - 1)
                    lastEntryDate = item.date;

                boolean isSupported = true;

                if(item.type != null) {
                    switch (item.type) {
                        case ActivityLiked:
                        case ActivityRefyused:
                        case ActivityGallery:
                        case ActivityMentionFyuse:
                            // For these types the post fields are read only when "o" is present.
                            // For the comment types below, all three are required.
                            if(entry.has("o")) {
                                item.description = entry.getString("o");
                                item.th = entry.getString("c");
                                item.uid = entry.getString("a");
                            }
                            break;
                        case ActivityCommented:
                        case ActivityMentionComment:
                            item.uid = entry.getString("a");
                            item.description = entry.getString("o");
                            item.th = entry.getString("c");

                            break;
                        case ActivityFollow:
                            item.following = entry.getInt("j");
                            break;
                        case ActivityFeatured:
                            item.description = entry.getString("o");
                            item.th = entry.getString("c");
                            item.uid = entry.getString("a");
                            // Featured entries show no user name.
                            item.displayName = "";
                            break;
                        default:
                            isSupported = false;
                            break;
                    }
                } else {
                    isSupported = false;
                }


                // Only supported types reach the list. Dropped entries still count toward the
                // 10-entry page size above.
                if(isSupported) items.add(item);
            }

            adapter.notifyDataSetChanged();
        } else {
            reachedBottom = true;
        }
    }

    /**
     * Like parseJson, a cursor of 0 clears the list first. Here the cursor depends on
     * getMessageNowURL having reset it, not on a reply handler.
     */
    private static void parseMessageJson(JSONObject response, boolean isRefresh) throws JSONException {
        Log.d("parseMessageJson", response.toString());
        int success = response.getInt("success");
        if (success > 0) {
            if (messageLastEntryDate == 0) {
                messagingListView.invalidateViews();
                messages.clear();
            }
            JSONArray entries = response.getJSONArray("entries");
            int len = entries.length();
            // Fewer than 10 threads ends paging, the same rule as the activity list.
            if (len < 10) messagingReachedBottom = true;


            for (int i = 0; i < len; i++) {
                JSONObject entry = (JSONObject) entries.get(i);

                MessageThread messageThread = ParseUtils.parseMessageThread(entry);
                // On a refresh, the first thread's date becomes the after cursor used by the
                // polls.
                if (isRefresh && i == 0) messageAfterEntryDate = messageThread.getDate();
                if (i == len - 1) messageLastEntryDate = messageThread.getDate();
                messages.add(messageThread);

            }
            // An empty page leaves the adapter un-notified, even when the clear above emptied the
            // list.
            if (len > 0) messagesAdapter.notifyDataSetChanged();

        } else {
            messagingReachedBottom = true;
        }
    }

    /**
     * Each polled thread replaces any shown thread with the same id and is inserted at index 0.
     * Insertion reverses the reply's order: with [X, Y] shown and entries [A, B], the list becomes
     * [A, X, Y] and then [B, A, X, Y]. The cursor takes the date of entry 0. A failed reply
     * changes nothing.
     */
    private static void parseAfterMessageJson(JSONObject response) throws JSONException {
        int success = response.getInt("success");
        if (success > 0) {
            JSONArray entries = response.getJSONArray("entries");
            int len = entries.length();

            for (int i = 0; i < len; i++) {
                JSONObject entry = (JSONObject) entries.get(i);
                MessageThread messageThread = ParseUtils.parseMessageThread(entry);
                MessageThread oldMessageThread = null;
                // The id match is a linear scan over the shown threads, run once for each polled
                // entry.
                for (MessageThread mt : messages) {
                    if (mt.getId().equals(messageThread.getId())) {
                        oldMessageThread = mt;
                        break;
                    }
                }
                if (oldMessageThread != null) messages.remove(oldMessageThread);
                if (i == 0) messageAfterEntryDate = messageThread.getDate();
                messages.add(0, messageThread);

            }
            if (len > 0) messagesAdapter.notifyDataSetChanged();

        }
    }

    //Loading
    private void startLoading() {
        // The full-screen bar is only shown when the swipe spinner is not already showing
        // progress.
        isLoading = true;
        if (!swipeLayout.isRefreshing())
            loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Each step is guarded because replies can arrive after the view or activity has gone. The
     * notifications bubble is hidden only while attached to an activity.
     */
    private void stopLoading() {
        isLoading = false;
        if (swipeLayout != null) swipeLayout.setRefreshing(false);
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        if (getActivity() != null) TabActivity.hideNotificationsBubble();
    }

    private static void startMessageLoading() {
        isMessagingLoading = true;
        // Not null-checked, unlike stopMessageLoading, so it relies on onCreateView having set
        // loadingView.
        loadingView.setVisibility(View.VISIBLE);
    }

    private static void stopMessageLoading() {
        isMessagingLoading = false;
        if (loadingView != null) loadingView.setVisibility(View.GONE);
    }

    /**
     * paused stays true until startTimer or a message reply clears it.
     */
    public static void pauseMessagePolling() {
        paused = true;
        cancelTimer();

    }

    /**
     * Loads through resumeWithVisibility, then registers for upload events until onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        resumeWithVisibility();

        AppController.eventBus.register(this);

    }

    /**
     * Background means detached, another tab in front, or entries on the back stack, unless
     * TabActivity.isPoppingAllStack is set.
     */
    public boolean isInBackground() {
        boolean isInBackground = false;

        if (getFragmentManager() == null || tab != TabActivity.getActiveTab())
            isInBackground = true;
        else if (!TabActivity.isPoppingAllStack && getFragmentManager().getBackStackEntryCount() > 0) {
            isInBackground = true;
        }
        return isInBackground;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // Hiding the fragment or covering it stops polling. Showing it again reloads the way a
        // resume does.
        if (hidden || isInBackground()) {
            pauseMessagePolling();
        } else {
            resumeWithVisibility();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart has usually just run resumeWithVisibility. The second call then sends nothing
        // new, because isLoading or isMessagingLoading is already true, the username matches and
        // the timer exists.
        if (isVisible() && !isInBackground()) resumeWithVisibility();
    }

    private void resumeWithVisibility() {
        if (uploadListAdapter == null)
            uploadListAdapter = new UploadListAdapter(getActivity(), AppController.getUploadItems());

        // Looked up again through v, so the uploads list of the latest layout gets the adapter.
        uploadsList = (AListView)v.findViewById(R.id.uploadsList);
        uploadsList.setAdapter(uploadListAdapter);

        uploadListAdapter.notifyDataSetChanged();

        // The visible list decides which data is reloaded. When the messages tab shows, the
        // activity list is not refreshed.
        if (messagingListView.getVisibility() == View.VISIBLE) {
            if (!isMessagingLoading) {
                messagingReachedBottom = false;
                getMessagesJSON(true);
            }
            if (timer == null) startTimer();
        } else {
            // A changed username reloads. This sets isLoading, so the check below is then skipped
            // rather than sending a second request.
            if (!username.equals(AppController.getInstance().getUsernameFromPreferences())) {
                username = AppController.getInstance().getUsernameFromPreferences();

                startLoading();
                getJSON(true);
            }

            // Also reloads when the list is empty or TabActivity reports new notifications, as
            // long as no load is pending.
            if ((items == null || items.size() == 0 || TabActivity.newNotifications > 0) && !isLoading) {
                startLoading();
                getJSON(true);
            }
        }

        setActionBar();

        // A payload stored by TabActivity is applied at once and then set to null, so it is parsed
        // only once. If a refresh was just queued, its reply later replaces these entries.
        if (TabActivity.activityJSON != null)
        {
            try {
                parseJson(TabActivity.activityJSON);
            } catch (JSONException je) {je.printStackTrace();}

            TabActivity.activityJSON = null;
        }

    }

    /**
     * Delivered while registered, between onStart and onStop, so uploads that change elsewhere
     * show in the list.
     */
    public void onEvent(UploadEvent event) {
        uploadListAdapter.notifyDataSetChanged();
    }

    private void setActionBar() {
        TabActivity.setActionBarTitle(getResources().getString(R.string.m_MENU_ACTIVITY));
        TabActivity.setActionBarHideButtons();

        View titleView = TabActivity.actionBar.getCustomView().findViewById(R.id.titleText);
        View logoImage = TabActivity.actionBar.getCustomView().findViewById(R.id.logoImage);
        // Tapping the title or logo scrolls the activity list to the top. From far down, for
        // example first visible row 150, it first jumps to row 10 so the smooth scroll covers only
        // 10 rows.
        View.OnClickListener scrollToTop = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (theListView != null) {
                    if (theListView.getFirstVisiblePosition() > 20) theListView.setSelection(10);
                    theListView.smoothScrollToPosition(0);
                }
            }
        };
        titleView.setOnClickListener(scrollToTop);
        logoImage.setOnClickListener(scrollToTop);


        TabActivity.actionBar.show();
        ImageButton r = (ImageButton)TabActivity.actionBar.getCustomView().findViewById(R.id.rightButton);
        ImageButton rs = (ImageButton)TabActivity.actionBar.getCustomView().findViewById(R.id.rightButtonSecond);
        // The second right-hand button is hidden. The first one opens messaging.
        rs.setVisibility(View.GONE);
        r.setVisibility(View.VISIBLE);

        r.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.activity_btn_message));
        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new MessagingFragment();
                ComponentUtils.transactionToFragment(newFragment, getActivity(), "new_message");
                // Polling stops while the messaging screen is open. It restarts through a later
                // resume or a tab switch.
                pauseMessagePolling();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops whenever the fragment leaves the foreground. onResume starts it again when
        // the messages tab shows.
        cancelTimer();
    }

    @Override
    public void onStop() {
        AppController.eventBus.unregister(this);
        super.onStop();
        cancelTimer();
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bReceiver);
        super.onDestroyView();
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is set to null and
     * startTimer builds a new one.
     */
    private static void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }



}
