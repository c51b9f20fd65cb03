package com.beltevik.fyuse.AppController;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.beltevik.fyuse.CachedUsers;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.FyuseDescriptor;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.Magic;
import com.beltevik.fyuse.Me;
import com.beltevik.fyuse.UploadItem;
import com.beltevik.fyuse.feed.FeedItem;
import com.beltevik.fyuse.service.UserAccountService;
import com.beltevik.sdk.SocialLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import de.greenrobot.event.EventBus;

/**
 * The application: the Volley request queue, the event bus, and the signed-in user and settings
 * kept in the preferences.
 */
public class AppController extends Application {

    private static final String PREFERENCES = "AppController";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NAME = "name";
    private static final String KEY_THUMB = "thumb";
    private static final String KEY_SHOW_FEATURED = "showFeatured";
    private static final String KEY_SHOW_REPORTED = "showReported";

    private static AppController mInstance;

    /**
     * The first feed page, fetched by the splash screen and read once by the feed.
     */
    public static JSONObject firstFeedResponse;

    public static final EventBus eventBus = EventBus.getDefault();

    private static Me me;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        IOHelper.setCacheDirectory(getCacheDir().getAbsolutePath());
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    /**
     * A user is signed in while a token is stored.
     */
    public static boolean isLogged() {
        return getToken() != null;
    }

    public static String getToken() {
        return mInstance.getPreferences().getString(KEY_TOKEN, null);
    }

    /**
     * The user who signed in last; after a log-out, without a token, as the own profile page and
     * settings still read it. Null when nobody has signed in.
     */
    public static Me getMe() {
        if (me == null || !TextUtils.equals(getToken(), me.getToken())) {
            SharedPreferences prefs = mInstance.getPreferences();
            me = prefs.contains(KEY_USERNAME) ? new Me(prefs.getString(KEY_TOKEN, null), prefs.getString(KEY_USERNAME, null),
                    prefs.getString(KEY_NAME, null), prefs.getString(KEY_THUMB, null)) : null;
            if (me != null) {
                me.setDescription(prefs.getString(KEY_DESCRIPTION, ""));
            }
        }
        return me;
    }

    public boolean getShowFeaturedKey() {
        return getPreferences().getBoolean(KEY_SHOW_FEATURED, true);
    }

    public boolean getShowReportedKey() {
        return getPreferences().getBoolean(KEY_SHOW_REPORTED, false);
    }

    // A/B test flags (ABTesting), and the version and device facts sent with the logs and the
    // support mail.
    private static final String KEY_TEST_FLAGS = "testFlags";
    private static final String KEY_UID = "uid";

    public String getTestFlagsFromPreferences() {
        return getPreferences().getString(KEY_TEST_FLAGS, null);
    }

    public void saveTestFlagsInPreferences(String flags) {
        getPreferences().edit().putString(KEY_TEST_FLAGS, flags).apply();
    }

    /**
     * The app's version name from the manifest.
     */
    public String getVersionNumber() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version name with the version code, e.g. "1.0 (1)".
     */
    public String getFyuseAppVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * An id for this installation, made on first use and kept in the preferences.
     */
    public synchronized String getUid() {
        String uid = getPreferences().getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            getPreferences().edit().putString(KEY_UID, uid).apply();
        }
        return uid;
    }

    public int getDensityDpi() {
        return getResources().getDisplayMetrics().densityDpi;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Settings: show featured / reported entries in the feed, and the size of the cache that the
    // downloaded fyuses may take.
    private static final String KEY_MAX_CACHE_SIZE = "maxCacheSize";

    public void saveFeaturedInPreferences(boolean showFeatured) {
        getPreferences().edit().putBoolean(KEY_SHOW_FEATURED, showFeatured).apply();
    }

    public void saveReportedInPreferences(boolean showReported) {
        getPreferences().edit().putBoolean(KEY_SHOW_REPORTED, showReported).apply();
    }

    /**
     * The cache size the user chose in bytes, or 0 for the default.
     */
    public long getMaxCacheSizeFromPreferences() {
        return getPreferences().getLong(KEY_MAX_CACHE_SIZE, 0);
    }

    public void saveMaxCacheSizeInPreferences(long maxCacheSize) {
        getPreferences().edit().putLong(KEY_MAX_CACHE_SIZE, maxCacheSize).apply();
    }

    /**
     * The most the cache can take: the free space where it lives.
     */
    public long getMaxCachePossibleSize() {
        return getCacheDir().getFreeSpace();
    }

    /**
     * The cache size in force: the user's choice, else the cache manager's default, 40% of the
     * free space in whole MiB.
     */
    public long getMaxCacheSize() {
        long userSetCacheSize = getMaxCacheSizeFromPreferences();
        if (userSetCacheSize > 0) {
            return userSetCacheSize;
        }
        return (long) (getMaxCachePossibleSize() * 0.4f) / (1024 * 1024) * (1024 * 1024);
    }

    // The session: the sign-in screens (SocialLoginActivity), log out, and the user fields that
    // the server's replies carry (sign-in, profile changes, profile picture).
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_DESCRIPTION = "description";

    private UserAccountService userAccountService;

    /**
     * True when a user is signed in; otherwise opens the sign-in screens and gives false.
     */
    public boolean isLoggedElseDoLogin() {
        if (isLogged()) {
            return true;
        }
        Intent intent = new Intent(this, SocialLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return false;
    }

    /**
     * Ends the session. The stored user stays: the code compares the username only behind
     * isLogged(), and a different one means that another account signed in.
     */
    public void logout() {
        getPreferences().edit().remove(KEY_TOKEN).apply();
        me = null;
    }

    public UserAccountService getUserAccountService() {
        if (userAccountService == null) {
            userAccountService = new UserAccountService();
        }
        return userAccountService;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getUsernameFromPreferences() {
        return getPreferences().getString(KEY_USERNAME, "");
    }

    public String getEmailFromPreferences() {
        return getPreferences().getString(KEY_EMAIL, "");
    }

    public String getPhoneFromPreferences() {
        return getPreferences().getString(KEY_PHONE, "");
    }

    /**
     * Signs in the user of a log-in or sign-up reply: {success, token, username, display, thumb,
     * email, phone, description}. Gives false, and keeps the previous state, when the reply is a
     * refusal.
     */
    public boolean updateUsernameFromJSON(String response) {
        try {
            JSONObject user = new JSONObject(response);
            if (user.optInt("success") <= 0 || user.optString("token").isEmpty()) {
                return false;
            }
            getPreferences().edit().putString(KEY_TOKEN, user.getString("token"))
                    .putString(KEY_USERNAME, user.optString("username"))
                    .putString(KEY_NAME, user.optString("display"))
                    .putString(KEY_THUMB, user.optString("thumb"))
                    .putString(KEY_EMAIL, user.optString("email"))
                    .putString(KEY_PHONE, user.optString("phone"))
                    .putString(KEY_DESCRIPTION, user.optString("description")).apply();
            me = null;
            return true;
        } catch (JSONException e) {
            DLog.e("AppController", "sign-in reply is not JSON: " + response);
            return false;
        }
    }

    /**
     * Keeps the changed setting (e.g. username, email, phone) from a profile-change reply
     * {success, <setting>: new value}; a refused change leaves the old value.
     */
    public void updateUserInfoFromJSON(String response, String setting) {
        try {
            JSONObject reply = new JSONObject(response);
            if (reply.optInt("success") > 0 && reply.has(setting)) {
                getPreferences().edit().putString(setting, reply.getString(setting)).apply();
                me = null;
            }
        } catch (JSONException e) {
            DLog.e("AppController", "profile reply is not JSON: " + response);
        }
    }

    /**
     * Keeps the new profile picture address from a picture-upload reply {success, thumb}.
     */
    public void updateUsernameFromJSONonlyImage(String response) {
        try {
            JSONObject reply = new JSONObject(response);
            if (reply.optInt("success") > 0 && reply.has(KEY_THUMB)) {
                getPreferences().edit().putString(KEY_THUMB, reply.getString(KEY_THUMB)).apply();
                me = null;
            }
        } catch (JSONException e) {
            DLog.e("AppController", "picture reply is not JSON: " + response);
        }
    }

    private static boolean commentsChanged = false;

    /**
     * Whether a fyuse's comments (or its details) changed since the lists were drawn.
     */
    public static boolean isCommentsChanged() {
        return commentsChanged;
    }

    public static void setCommentsChanged(boolean changed) {
        commentsChanged = changed;
    }

    /**
     * Debug mode, switched on by typing the debug hashtag into the explore search.
     */
    private static boolean debuggerUser = false;

    public static void setDebuggerUser(boolean debugger) {
        debuggerUser = debugger;
    }

    // Profiles: the users seen so far (profiles, mentions, conversations), the profile's guides
    // (shown until the user has tapped the tab each points at), and the state of the local
    // captures grid.
    private static final String KEY_TAP_LOCAL_GUIDE = "tapLocalGuide";
    private static final String KEY_TAP_SHARED_GUIDE = "tapSharedGuide";
    private static final String KEY_TAP_GALLERIES_GUIDE = "tapGalleriesGuide";

    private static CachedUsers cachedUsers;
    private static boolean localItemsMultiSelect = false;
    private static boolean processingInProgress = false;

    public static synchronized CachedUsers getCachedUsers() {
        if (cachedUsers == null) {
            cachedUsers = new CachedUsers();
        }
        return cachedUsers;
    }

    public boolean getTapLocalGuideFromPreferences() {
        return getPreferences().getBoolean(KEY_TAP_LOCAL_GUIDE, true);
    }

    public void saveTapLocalGuideInPreferences() {
        getPreferences().edit().putBoolean(KEY_TAP_LOCAL_GUIDE, false).apply();
    }

    public boolean getTapSharedGuideFromPreferences() {
        return getPreferences().getBoolean(KEY_TAP_SHARED_GUIDE, true);
    }

    public void saveTapSharedGuideInPreferences() {
        getPreferences().edit().putBoolean(KEY_TAP_SHARED_GUIDE, false).apply();
    }

    public boolean getTapGalleriesGuideFromPreferences() {
        return getPreferences().getBoolean(KEY_TAP_GALLERIES_GUIDE, true);
    }

    public void saveTapGalleriesGuideInPreferences() {
        getPreferences().edit().putBoolean(KEY_TAP_GALLERIES_GUIDE, false).apply();
    }

    /**
     * Whether the local gallery grid is selecting items (long press) rather than opening them: its
     * cells show their checked state only then.
     */
    public static boolean isLocalItemsMultiSelect() {
        return localItemsMultiSelect;
    }

    public static void setLocalItemsMultiSelect(boolean multiSelect) {
        localItemsMultiSelect = multiSelect;
    }

    /**
     * Whether a local capture is being processed for viewing.
     */
    public static void setProcessingInProgress(boolean inProgress) {
        processingInProgress = inProgress;
    }

    // The feed: its views and scrolling state, the fyuse descriptors seen, the uploads in
    // progress, and the cache and video-format facts the download and processing agent keeps.
    private static final String KEY_MEDIA_FORMAT = "mediaFormat";
    private static final String KEY_UPLOADED_COLOR_FORMATS = "uploadedColorFormats";

    private static View activeListView;
    private static View activeImageView;
    private static Fragment activeFeedFragment;
    private static boolean activeFeedIsProfile = false;
    private static boolean feedScrollingFast = false;
    private static boolean render = true;
    private static boolean fullscreenActivity = false;
    private static final ArrayList<UploadItem> uploadItems = new ArrayList<>();
    private final Map<String, FyuseDescriptor> fyuseDescriptors = new HashMap<>();

    /**
     * The list (or grid, or pager) now on screen.
     */
    public static View getActiveListView() {
        return activeListView;
    }

    public static void setActiveListView(View listView) {
        activeListView = listView;
    }

    /**
     * The fyuse view last touched; the lists hand it their touches first.
     */
    public static View getActiveImageView() {
        return activeImageView;
    }

    public static void setActiveImageView(View imageView) {
        activeImageView = imageView;
    }

    public static Fragment getActiveFeedFragment() {
        return activeFeedFragment;
    }

    public static void setActiveFeedFragment(Fragment fragment) {
        activeFeedFragment = fragment;
    }

    public static boolean isActiveFeedProfile() {
        return activeFeedIsProfile;
    }

    public static void setActiveFeedisProfile(boolean isProfile) {
        activeFeedIsProfile = isProfile;
    }

    public static boolean isFeedScrollingFast() {
        return feedScrollingFast;
    }

    public static void setFeedScrollingFast(boolean fast) {
        feedScrollingFast = fast;
    }

    /**
     * False while a list flings, when fyuse views skip drawing.
     */
    public static boolean canRender() {
        return render;
    }

    public static void setRender(boolean canRender) {
        render = canRender;
    }

    public static boolean getFullscreenActivity() {
        return fullscreenActivity;
    }

    public static void setFullscreenActivity(boolean isFullscreen) {
        fullscreenActivity = isFullscreen;
    }

    /**
     * The uploads in progress, shown at the top of the lists.
     */
    public static ArrayList<UploadItem> getUploadItems() {
        return uploadItems;
    }

    /**
     * The descriptor of a fyuse already seen, or one made from its feed entry; null when neither.
     */
    public synchronized FyuseDescriptor getOrCreateFyuseDescriptor(String fyuseId, JSONObject entry) {
        FyuseDescriptor descriptor = fyuseDescriptors.get(fyuseId);
        if (descriptor == null && entry != null) {
            try {
                descriptor = new FyuseDescriptor(entry);
                fyuseDescriptors.put(fyuseId, descriptor);
            } catch (JSONException e) {
                DLog.w("AppController", "no descriptor for " + fyuseId + ": " + e);
            }
        }
        return descriptor;
    }

    public synchronized void updateFyuseDescriptor(FyuseDescriptor descriptor) {
        fyuseDescriptors.put(descriptor.fyuseId, descriptor);
    }

    /**
     * The decoder's output format as last seen (MediaFormat.toString()), or null.
     */
    public String getMediaFormatStringFromPreferences() {
        return getPreferences().getString(KEY_MEDIA_FORMAT, null);
    }

    public void saveMediaFormatStringInPreferences(String mediaFormat) {
        getPreferences().edit().putString(KEY_MEDIA_FORMAT, mediaFormat).apply();
    }

    /**
     * Whether this colour format was reported already; from now on it counts as reported.
     */
    public synchronized boolean uploadedColorFormat(String colorFormat) {
        Set<String> formats = new HashSet<>(getPreferences().getStringSet(KEY_UPLOADED_COLOR_FORMATS, new HashSet<String>()));
        boolean uploaded = !formats.add(colorFormat);
        getPreferences().edit().putStringSet(KEY_UPLOADED_COLOR_FORMATS, formats).apply();
        return uploaded;
    }

    private static com.beltevik.fyuse.FyuseProcessingQueue fyuseProcessingQueue;

    /**
     * The one queue that processes captured fyuses (FyuseProcessor), made on first use.
     */
    public static synchronized com.beltevik.fyuse.FyuseProcessingQueue getFPQ() {
        if (fyuseProcessingQueue == null) {
            fyuseProcessingQueue = new com.beltevik.fyuse.FyuseProcessingQueue();
        }
        return fyuseProcessingQueue;
    }

    // The feed items parsed so far (messages and shares look them up by id).
    private static final Map<String, FeedItem> feedItems = new HashMap<>();

    public static FeedItem getFeedItemById(String id) {
        synchronized (feedItems) {
            return feedItems.get(id);
        }
    }

    public void addFeedItem(FeedItem item) {
        synchronized (feedItems) {
            feedItems.put(item.getId(), item);
        }
    }

    public void clearFeedItems() {
        synchronized (feedItems) {
            feedItems.clear();
        }
    }

    /**
     * The entry the feed opens full screen (FeedImageView sets it, FeedFullScreenActivity reads it).
     */
    public static FyuseDescriptor fullScreenFyuseDescriptor = null;

    /**
     * The magic of a fyuse already seen, or null (the viewer then reads the fyuse from disk).
     */
    public static com.beltevik.fyuse.Magic getMagicById(String fyuseId) {
        FyuseDescriptor descriptor;
        synchronized (getInstance()) {
            descriptor = getInstance().fyuseDescriptors.get(fyuseId);
        }
        return descriptor == null ? null : descriptor.getMagic();
    }

    /**
     * Sends the request once: a failed upload step is not repeated by Volley.
     */
    public <T> void addToRequestQueueNoRetry(Request<T> req) {
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                com.android.volley.DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    /**
     * Takes a finished upload off the lists and tells them to redraw.
     */
    public static void removeUploadItemFromList(UploadItem item) {
        uploadItems.remove(item);
        eventBus.post(new com.beltevik.fyuse.events.UploadEvent("removed"));
    }

    /**
     * The upload is done; its fyuse is seen at url.
     */
    public void finishProgressAndSetNotificationUrl(String url) {
        DLog.d("AppController", "upload finished: " + url);
        eventBus.post(new com.beltevik.fyuse.events.UploadEvent(url));
    }
}
