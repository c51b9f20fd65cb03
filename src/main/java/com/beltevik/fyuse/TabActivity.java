package com.beltevik.fyuse;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.explore.ExploreNewFragment;
import com.beltevik.fyuse.Camera.CameraActivity;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.feed.RestApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: the action bar with its custom view, and the tabs (Feed, Explore, capture,
 * Activity, Profile). Each tab's page is a platform Fragment shown in the tab content.
 */
public class TabActivity extends FragmentActivity {

    public enum TabNumber { FEED, EXPLORE, CAPTURE, ACTIVITY, PROFILE }

    public static ActionBar actionBar;
    public static ImageButton actionBarLeftButton;
    public static ImageButton actionBarRightButton;
    public static ImageButton actionBarRightButtonSecond;
    public static TextView actionBarRightTextView;
    public static View actionBarTitleView;
    public static View actionBarLogoImage;

    private static int activeTab = 0;

    private static final int[] TAB_IDS = { R.id.tabFeed, R.id.tabExplore, R.id.tabCapture, R.id.tabActivity, R.id.tabProfile };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_activity);

        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar);
        View custom = actionBar.getCustomView();
        actionBarLeftButton = (ImageButton) custom.findViewById(R.id.leftButton);
        actionBarRightButton = (ImageButton) custom.findViewById(R.id.rightButton);
        actionBarRightButtonSecond = (ImageButton) custom.findViewById(R.id.rightButtonSecond);
        actionBarRightTextView = (TextView) custom.findViewById(R.id.rightTextView);
        actionBarTitleView = custom.findViewById(R.id.titleText);
        actionBarLogoImage = custom.findViewById(R.id.logoImage);

        for (int i = 0; i < TAB_IDS.length; i++) {
            final int tab = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(tab);
                }
            });
        }
        selectTab(getTabNumber(TabNumber.FEED));
        // The app's one content agent is made here, on the main thread: its cache manager's
        // handler needs this thread's looper.
        DownloadProcessAgent.getInstance();
    }

    private void onTabClicked(int tab) {
        if (tab == getTabNumber(TabNumber.CAPTURE)) {
            startActivityForResult(new Intent(this, CameraActivity.class), GlobalConstants.g_CAMERA_ACTIVITY_RETURN_CODE);
            return;
        }
        popAllStack();
        selectTab(tab);
    }

    /**
     * Shows the tab's page in the tab content, and marks its button as the active one.
     */
    private void selectTab(int tab) {
        int previousTab = activeTab;
        activeTab = tab;
        Fragment page = createTabFragment(tab);
        if (page == null) {
            // The tab asks for signing in first: it shows once the sign-in screens close (onResume).
            activeTab = previousTab;
            tabAfterSignIn = tab;
            return;
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            ((TextView) findViewById(TAB_IDS[i])).setTextColor(getResources().getColor(
                    i == tab ? R.color.g_COLOR_ORANGE : R.color.g_COLOR_MEDIUM));
        }
        getFragmentManager().beginTransaction().replace(R.id.tabContent, page).commit();
    }

    /**
     * The page of each tab.
     */
    private Fragment createTabFragment(int tab) {
        if (tab == getTabNumber(TabNumber.FEED)) {
            return new FeedFragment();
        }
        if (tab == getTabNumber(TabNumber.EXPLORE)) {
            return new ExploreNewFragment();
        }
        if (tab == getTabNumber(TabNumber.ACTIVITY) && AppController.getInstance().isLoggedElseDoLogin()) {
            return new com.beltevik.fyuse.Activity.ActivityFragment();
        }
        if (tab == getTabNumber(TabNumber.PROFILE) && AppController.getInstance().isLoggedElseDoLogin()) {
            // The signed-in user's own profile, with the local captures.
            Bundle args = new Bundle();
            args.putString("type", "username");
            args.putString("username", AppController.getMe().getUsername());
            args.putString("display", AppController.getMe().getName());
            Fragment page = new GalleryViewFragment();
            page.setArguments(args);
            return page;
        }
        return null;
    }

    public static int getActiveTab() {
        return activeTab;
    }

    public static int getTabNumber(TabNumber tabNumber) {
        return tabNumber.ordinal();
    }

    public static void setActionBarTitle(String title) {
        actionBarLogoImage.setVisibility(View.GONE);
        actionBarTitleView.setVisibility(View.VISIBLE);
        ((TextView) actionBarTitleView).setText(title);
    }

    private static final String TAG = "TabActivity";

    /**
     * True while every pushed page is being popped at once: the pages beneath then don't count
     * themselves as covered.
     */
    public static boolean isPoppingAllStack = false;

    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_RW_PERMISSION = 2;
    private static final int REQUEST_FEED_FULLSCREEN = 23978;
    private static final int RESULT_SEGUE_TO_HASH_TAGS = 23981;
    private static final int REQUEST_FULLSCREEN = 100;

    /**
     * The page waiting for a permission it asked for.
     */
    private Fragment permissionFragment;

    /**
     * Pushes the page that the arguments' "type" names (username, hashtag, id, category, gallery),
     * with its place on the back stack, as the feed pages read it.
     */
    public void segueWithArgs(Bundle args, String tag) {
        Fragment page = createPage(args);
        if (page == null) {
            DLog.w(TAG, "no page for type " + args.getString("type"));
            return;
        }
        args.putInt("BackStackEntryCount", getFragmentManager().getBackStackEntryCount() + 1);
        page.setArguments(args);
        ComponentUtils.transactionToFragment(page, this, tag);
    }

    /**
     * The page for a segue's arguments. Each kind of page joins here as its fragment comes into
     * the build. A user's or a gallery's page asks a signed-out user to sign in first, and gives
     * none.
     */
    private Fragment createPage(Bundle args) {
        String type = args.getString("type");
        if ("hashtag".equals(type) || "id".equals(type) || "category".equals(type)) {
            return new FeedFragment();
        }
        if ("gallery".equals(type) && AppController.getInstance().isLoggedElseDoLogin()) {
            return new GalleryFragment();
        }
        if ("username".equals(type) && AppController.getInstance().isLoggedElseDoLogin()) {
            return new ProfileFragment();
        }
        return null;
    }

    /**
     * The feed of a hashtag picked in the search.
     */
    public void segueWithString(String hashtag) {
        Bundle args = new Bundle();
        args.putString("type", "hashtag");
        args.putString("hashtag", hashtag);
        segueWithArgs(args, hashtag);
    }

    /**
     * The profile of a user picked in the search.
     */
    public void segueWithUser(FeedUserItem user) {
        Bundle args = new Bundle();
        args.putString("type", "username");
        args.putString("username", user.getUserName());
        args.putString("display", user.getDisplayName());
        segueWithArgs(args, user.getUserName());
    }

    /**
     * A link from a web page: the app's own links open their page (/v/ a fyuse, /u/ a user, /c/ a
     * gallery), any other link a web page.
     */
    public void segueWithURI(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        String[] parts = path.split("/");
        if (parts.length == 3 && !parts[2].isEmpty()) {
            Bundle args = new Bundle();
            if (parts[1].equals("v")) {
                args.putString("type", "id");
                args.putString("id", parts[2]);
            } else if (parts[1].equals("u")) {
                args.putString("type", "username");
                args.putString("username", parts[2]);
            } else if (parts[1].equals("c")) {
                args.putString("type", "gallery");
                args.putString("uid", parts[2]);
                // The gallery page reads the gallery it shows from the active item.
                GalleryItem gallery = new GalleryItem();
                gallery.setUid(parts[2]);
                setActiveGalleryItem(gallery);
            }
            if (args.containsKey("type")) {
                segueWithArgs(args, parts[2]);
                return;
            }
        }
        Bundle args = new Bundle();
        args.putString("url", uri.toString());
        segueToSettingsWebView(args);
    }

    /**
     * Pushes a web page, with the arguments "url" and "title".
     */
    public void segueToSettingsWebView(Bundle args) {
        Fragment page = new SettingsWebView();
        page.setArguments(args);
        ComponentUtils.transactionToFragment(page, this, args.getString("url"));
    }

    /**
     * Back pops the top page; with none left, the activity goes back as usual.
     */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().isStateSaved() && getFragmentManager().popBackStackImmediate())
            return;
        super.onBackPressed();
    }

    /**
     * Pops the top page.
     */
    public void backFromSettingsFragment() {
        getFragmentManager().popBackStack();
    }

    /**
     * Pops every pushed page at once, without their animations, back to the tab.
     */
    private void popAllStack() {
        if (getFragmentManager().getBackStackEntryCount() == 0)
            return;
        isPoppingAllStack = true;
        GlobalFlags.popStackWithAnimation = false;
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        GlobalFlags.popStackWithAnimation = true;
        isPoppingAllStack = false;
    }

    /**
     * Asks for the camera (and storage for the picture), then calls the page back.
     */
    public void requestCameraPermission(Fragment fragment) {
        requestPermissionsFor(fragment, REQUEST_CAMERA_PERMISSION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks for reading and writing the storage, then calls the page back.
     */
    public void requestRwPermission(Fragment fragment) {
        requestPermissionsFor(fragment, REQUEST_RW_PERMISSION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void requestPermissionsFor(Fragment fragment, int requestCode, String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionGranted(fragment, requestCode);
        } else {
            permissionFragment = fragment;
            requestPermissions(permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION && requestCode != REQUEST_RW_PERMISSION)
            return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Fragment fragment = permissionFragment;
        permissionFragment = null;
        if (granted && fragment != null) {
            permissionGranted(fragment, requestCode);
        }
    }

    /**
     * Calls back the page that asked: the settings page opens its image chooser, the gallery form
     * takes a picture or opens the picker. Each page's call joins here as the page comes into the
     * build.
     */
    private void permissionGranted(Fragment fragment, int requestCode) {
        DLog.d(TAG, "permission " + requestCode + " granted for " + fragment);
        if (fragment instanceof com.beltevik.fyuse.settings.SettingsFragment) {
            ((com.beltevik.fyuse.settings.SettingsFragment) fragment).openImageIntent();
        }
        if (fragment instanceof com.beltevik.fyuse.explore.GalleryFragment) {
            com.beltevik.fyuse.explore.GalleryFragment galleryForm = (com.beltevik.fyuse.explore.GalleryFragment) fragment;
            if (requestCode == REQUEST_CAMERA_PERMISSION) {
                galleryForm.takePicture();
            } else {
                galleryForm.executePermissionGranted();
            }
        }
    }

    /**
     * A hashtag tapped in the full-screen feed comes back as its result and opens that hashtag's
     * feed. The full-screen viewer's result goes to the tab's page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FEED_FULLSCREEN && resultCode == RESULT_SEGUE_TO_HASH_TAGS
                && data != null && data.getBundleExtra("SEGUE_TO_HASH_TAGS") != null) {
            Bundle args = data.getBundleExtra("SEGUE_TO_HASH_TAGS");
            segueWithArgs(args, args.getString("url"));
        } else if (requestCode == REQUEST_FULLSCREEN) {
            Fragment page = getFragmentManager().findFragmentById(R.id.tabContent);
            if (page != null)
                page.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == GlobalConstants.g_CAMERA_ACTIVITY_RETURN_CODE && resultCode == RESULT_OK && data != null) {
            processCapture(data.getStringExtra(CameraActivity.EXTRA_FYUSE_ID));
        }
    }

    /**
     * A capture just recorded is processed (with the progress dialog), then opened in the viewer,
     * as the gallery opens a processed fyuse: there it is edited and shared.
     */
    private void processCapture(final String fyuseId) {
        final String directory = IOHelper.getFyuseDirectory() + java.io.File.separator + fyuseId;
        final FyuseClass fyuse = new FyuseClass();
        fyuse.readFromFilePath(directory);
        // The frame at the thumbnail index (the first until it comes) makes the fyuse's thumbnails.
        final android.graphics.Bitmap[] thumbnail = new android.graphics.Bitmap[1];
        new FyuseProcessor(this, true).processEntry(fyuse, IOHelper.getFyuseDirectory(), fyuseId,
                GlobalConstants.g_FYUSE_RAW, GlobalConstants.g_FYUSE_MJPEG, GlobalConstants.g_FYUSE_MJPEG_INDEX,
                new ProcessingCallback() {
                    @Override
                    public void onProcessingFinished(String result) {
                        if ("Success".equals(result)) {
                            FyuseClass processed = new FyuseClass();
                            processed.readFromFilePath(directory);
                            IOHelper.grabThumbnailImagesAndReturnSmallThumb(thumbnail[0], processed, directory, fyuseId,
                                    TabActivity.this, true);
                            Intent intent = new Intent(TabActivity.this, FullScreenActivity.class);
                            intent.putExtra("fyuse_id", fyuseId);
                            intent.putExtra("fyuse_dir", IOHelper.getFyuseDirectory());
                            intent.putExtra("creator", "Gallery");
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onProcessingFinished(String result, int sliceIndex) {
                        onProcessingFinished(result);
                    }

                    @Override
                    public void onProcessingFinished(String result, String id) {
                        onProcessingFinished(result);
                    }

                    @Override
                    public void onProgress(int current, int total) {
                    }

                    @Override
                    public void onProgress(int current, int total, String id) {
                    }

                    @Override
                    public void onProgress(int current, int total, String id, android.graphics.Bitmap frame,
                                           beltevik.vislib.VisualizationMeshStorage mesh, int frameIndex) {
                        if (thumbnail[0] == null || frameIndex == fyuse.getThumbnailIndex()) {
                            thumbnail[0] = frame.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
                        }
                    }
                });
    }

    /**
     * The screen's size in pixels, without the system bars.
     */
    public static Point getScreenSize() {
        WindowManager wm = (WindowManager) AppController.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The title, white on the dark bar, or navy on the light bar.
     */
    public static void setActionBarTitle(String title, boolean white) {
        setActionBarTitle(title);
        setActionBarColors(white);
    }

    public static void setActionBarTitleWhite(String title) {
        setActionBarTitle(title, true);
    }

    /**
     * The logo in place of the title.
     */
    public static void setActionBarShowLogo() {
        actionBarTitleView.setVisibility(View.GONE);
        actionBarLogoImage.setVisibility(View.VISIBLE);
    }

    public static void setActionBarShowLogo(boolean white) {
        setActionBarShowLogo();
        setActionBarColors(white);
    }

    private static void setActionBarColors(boolean white) {
        Resources res = actionBarTitleView.getResources();
        actionBar.getCustomView().setBackgroundColor(res.getColor(white ? R.color.g_COLOR_NAVY : R.color.g_COLOR_LIGHT));
        ((TextView) actionBarTitleView).setTextColor(res.getColor(white ? R.color.white : R.color.g_COLOR_NAVY));
    }

    /**
     * Hides the bar's buttons; a page shows those it uses.
     */
    public static void setActionBarHideButtons() {
        actionBarLeftButton.setVisibility(View.GONE);
        actionBarRightButton.setVisibility(View.GONE);
        actionBarRightButtonSecond.setVisibility(View.GONE);
        actionBarRightTextView.setVisibility(View.GONE);
    }

    /**
     * Whether the bar has been moved from its place; nothing in the app moves it.
     */
    public static boolean isActionBarMoved() {
        return false;
    }

    /**
     * The gallery a gallery page shows: set by whatever opens the page, read by the page.
     */
    private static GalleryItem activeGalleryItem;

    public static GalleryItem getActiveGalleryItem() {
        return activeGalleryItem;
    }

    public static void setActiveGalleryItem(GalleryItem galleryItem) {
        activeGalleryItem = galleryItem;
    }

    public void toast(String text) {
        ComponentUtils.showToast(this, text);
    }

    // The signed-in user's galleries: made, edited and removed on the server. A cover picture the
    // form picked goes with the gallery as JPEG bytes in base 64.
    private static final String GALLERY_URL = GlobalConstants.BASE_API_URL_1_4 + "data/category/";

    /**
     * Makes the gallery on the server; the listener gets the gallery as the server keeps it.
     */
    public void makeGallery(GalleryItem galleryItem, MakeGalleryListener listener) {
        sendGallery("make", galleryItem, listener, null);
    }

    /**
     * Saves the gallery's title, description, visibility and cover; the listener gets the gallery
     * as the server keeps it.
     */
    public static void editGallery(GalleryItem galleryItem, MakeGalleryListener listener) {
        sendGallery("edit", galleryItem, listener, null);
    }

    /**
     * Removes the gallery (its fyuses stay); the listener is told once the server has removed it.
     */
    public static void removeGallery(GalleryItem galleryItem, SimpleListener listener) {
        sendGallery("remove", galleryItem, null, listener);
    }

    private static void sendGallery(final String action, final GalleryItem galleryItem,
                                    final MakeGalleryListener madeListener, final SimpleListener removedListener) {
        String url = GALLERY_URL + action + "?access_token=" + AppController.getToken() + "&key=" + RestApi.keyForWeb2(null);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    if (reply.getInt("success") <= 0) {
                        DLog.w(TAG, "gallery " + action + " refused: " + response);
                        galleryNotChanged();
                        return;
                    }
                    if (madeListener != null) {
                        GalleryItem saved = new GalleryItem(reply.getJSONObject("entry"));
                        saved.setOwnGalleries(true);
                        madeListener.onResult(saved);
                    }
                    if (removedListener != null) {
                        removedListener.onResult();
                    }
                } catch (JSONException e) {
                    DLog.e(TAG, "gallery " + action + " reply: " + e);
                    galleryNotChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e(TAG, "gallery " + action + " failed: " + error);
                galleryNotChanged();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", galleryItem.getUid());
                if (!action.equals("remove")) {
                    params.put("t", galleryItem.getTitle());
                    params.put("c", galleryItem.getDescription() == null ? "" : galleryItem.getDescription());
                    params.put("p", galleryItem.isCategoryPublic() ? "1" : "0");
                    String cover = coverOf(galleryItem);
                    if (cover != null) {
                        params.put("cover", cover);
                    }
                }
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * A gallery change the server did not make is told in a toast; the listener is not called.
     */
    private static void galleryNotChanged() {
        Toast.makeText(AppController.getInstance().getApplicationContext(), R.string.m_GALLERY_NOT_CHANGED,
                Toast.LENGTH_LONG).show();
    }

    /**
     * The picked cover picture as JPEG in base 64, or null when none was picked or it can't be read.
     */
    private static String coverOf(GalleryItem galleryItem) {
        if (galleryItem.getFilePath() == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(galleryItem.getFilePath());
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The notifications the user has not seen yet, as the last poll of the Activity list found
     * them; while there are any, the Activity tab reloads its list when it shows.
     */
    public static int newNotifications = 0;

    /**
     * An Activity page for the Activity tab to show at once; the tab clears it once shown. The
     * poll hands none: the tab loads its own pages.
     */
    public static JSONObject activityJSON;

    /**
     * The count of new notifications on the Activity tab's button.
     */
    private static TextView notificationsBubble;

    /**
     * The Activity tab has shown what is new: the count is cleared and its bubble hidden.
     */
    public static void hideNotificationsBubble() {
        newNotifications = 0;
        if (notificationsBubble != null)
            notificationsBubble.setVisibility(View.GONE);
    }

    /**
     * A channels list (explore getlist reply) kept for the Explore tab, which shows it once and
     * then fetches its own.
     */
    public static JSONObject exploreJSON;

    /**
     * Processing of a captured fyuse ended (success or not): its feed item is no longer processing.
     */
    public void signalProcessingFinished(String fyuseId) {
        com.beltevik.fyuse.feed.FeedItem item = AppController.getFeedItemById(fyuseId);
        if (item != null) {
            item.setProcessing(false);
        }
    }

    /**
     * The tab that asked for signing in, or -1.
     */
    private int tabAfterSignIn = -1;

    /**
     * Asks for the Activity list's newest page every NOTIFICATION_POLLING_INTERVAL_MS while this
     * screen is in front: the count of the notifications not seen before shows on the tab's
     * button, and the tab reloads its list when it shows.
     */
    private final android.os.Handler notificationsHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    private final Runnable pollNotifications = new Runnable() {
        @Override
        public void run() {
            notificationsHandler.postDelayed(this, GlobalConstants.NOTIFICATION_POLLING_INTERVAL_MS);
            if (!AppController.isLogged())
                return;
            AppController.getInstance().addToRequestQueue(new com.beltevik.fyuse.volley.cJsonObjectRequest(Request.Method.GET,
                    GlobalConstants.BASE_API_URL_1_4 + "user/activity?access_token=" + AppController.getToken(), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    org.json.JSONArray entries = response.optJSONArray("entries");
                    if (response.optInt("success") <= 0 || entries == null)
                        return;
                    newNotifications = 0;
                    for (int i = 0; i < entries.length(); i++) {
                        if (entries.optJSONObject(i).optInt("d") == 0)
                            newNotifications++;
                    }
                    if (newNotifications > 0 && notificationsBubble != null) {
                        notificationsBubble.setText(String.valueOf(newNotifications));
                        notificationsBubble.setVisibility(View.VISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DLog.w(TAG, "notifications poll failed: " + error);
                }
            }));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        notificationsBubble = (TextView) findViewById(R.id.notificationsBubble);
        notificationsHandler.post(pollNotifications);
        int tab = tabAfterSignIn;
        tabAfterSignIn = -1;
        if (tab >= 0 && AppController.isLogged()) {
            selectTab(tab);
        }
    }

    @Override
    protected void onPause() {
        notificationsHandler.removeCallbacks(pollNotifications);
        super.onPause();
    }
}
