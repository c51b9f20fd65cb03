package com.beltevik.fyuse.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Cache;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.IOHelper;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.RangeSeekBar;
import com.beltevik.fyuse.SplashScreen;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.VideoPlayer.SimplePlayerActivity;
import com.beltevik.fyuse.server.StubServer;
import com.beltevik.fyuse.tutorial.TutorialFragment;
import com.beltevik.fyuse.user.DeleteAccoutSuccessfulFragment;
import com.beltevik.sdk.SocialLoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static final String EMAIL = "ann@mail.example";

    private StubServer server;
    private TabActivity activity;
    private SettingsFragment settings;

    /** A signed-in user, and the settings page opened as the profile's settings button opens it. */
    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        String token = UUID.randomUUID().toString();
        server.data.accounts.put(EMAIL, new JSONObject().put("email", EMAIL).put("password", "secret1")
                .put("username", "annlee").put("display", "Ann Lee").put("thumb", ""));
        server.data.sessions.put(token, EMAIL);
        AppController.getInstance().updateUsernameFromJSON(new JSONObject().put("success", 1).put("token", token)
                .put("username", "annlee").put("display", "Ann Lee").put("thumb", "").put("email", EMAIL).toString());
        activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        openSettings();
    }

    /** Opens settings with the own profile's settings button. */
    private void openSettings() {
        activity.findViewById(R.id.tabProfile).performClick();
        idleFor(1000);
        TabActivity.actionBarLeftButton.performClick();
        idleFor(1000);
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the server's replies have arrived and the condition holds. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a reply that is on its way arrive. */
    private void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    private void tap(String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref(key)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                idleFor(100);
                return;
            }
        }
        fail("no row for " + key);
    }

    /** Types the text into the preference's dialog and presses OK. */
    private void edit(String key, String text) {
        tap(key);
        EditTextPreference preference = (EditTextPreference) pref(key);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    private JSONObject account() {
        return server.data.accounts.values().iterator().next();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aUsernameOfThreeOrMoreIsSavedAndShownAShorterOrTakenOneIsNot() throws Exception {
        assertEquals("annlee", pref("username").getTitle());
        edit("username", "ab");
        settle();
        assertEquals("annlee", account().getString("username"));

        edit("username", "annie");
        waitFor(() -> "annie".equals(AppController.getMe().getUsername()));
        assertEquals("annie", account().getString("username"));
        assertEquals("annie", pref("username").getTitle());
        assertEquals("annie", ((EditTextPreference) pref("username")).getText());

        server.data.accounts.put("bob@mail.example", new JSONObject().put("email", "bob@mail.example").put("username", "bobby"));
        edit("username", "bobby");
        waitFor(() -> "Could not change username".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Could not change username", ShadowToast.getTextOfLatestToast());
        assertEquals("annie", AppController.getMe().getUsername());
    }

    @Test
    public void thePhoneAndDescriptionAreKeptAcrossANewLogInAndAUsernameChange() throws Exception {
        edit("phone", "555-0100");
        edit("desc", "Rows boats");
        waitFor(() -> "555-0100".equals(account().optString("phone")) && "Rows boats".equals(account().optString("description")));

        // Log out and in again; the account's description has changed meanwhile from another phone.
        settings.getView().findViewById(R.id.logoutBtn).performClick();
        account().put("description", "Sails boats");
        SocialLoginActivity login = Robolectric.buildActivity(SocialLoginActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        idleFor(100);
        login.findViewById(R.id.startupLoginButton).performClick();
        idleFor(100);
        ((EditText) login.findViewById(R.id.loginEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        openSettings();
        assertEquals("555-0100", ((EditTextPreference) pref("phone")).getText());

        edit("username", "annie");
        waitFor(() -> "annie".equals(AppController.getMe().getUsername()));
        assertEquals("annie", AppController.getMe().getUsername());
        assertEquals("Sails boats", AppController.getMe().getDescription());
    }

    @Test
    public void anInvalidEmailIsRefusedAValidOneIsSaved() throws Exception {
        edit("email", "ann@mail");
        assertEquals(EMAIL, pref("email").getTitle());
        assertEquals(EMAIL, ((EditTextPreference) pref("email")).getText());

        edit("email", "ann.lee@mail.example");
        waitFor(() -> "ann.lee@mail.example".equals(AppController.getInstance().getEmailFromPreferences()));
        assertEquals("ann.lee@mail.example", account().getString("email"));
        assertEquals("ann.lee@mail.example", pref("email").getTitle());
    }

    @Test
    public void turningShowFeaturedOffChangesTheNextFeedRequest() throws Exception {
        final List<Map<String, String>> feedRequests = new ArrayList<>();
        server.route("GET", "/api/1.4/data", request -> {
            feedRequests.add(request.params);
            return StubServer.Reply.json(new JSONObject().put("entries", new org.json.JSONArray()));
        });
        SwitchPreference featured = (SwitchPreference) pref("showFeatured");
        assertTrue(featured.isChecked());
        tap("showFeatured");
        assertFalse(featured.isChecked());
        assertFalse(AppController.getInstance().getShowFeaturedKey());

        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor(() -> !feedRequests.isEmpty());
        assertEquals("1", feedRequests.get(0).get("nofeat"));
        assertNull(feedRequests.get(0).get("rep"));
    }

    @Test
    public void aDoubleTapOnClearCacheEmptiesTheCache() throws Exception {
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[200000];
        entry.ttl = entry.softTtl = Long.MAX_VALUE;
        cache.initialize();
        cache.put("https://feed.example/api/1.4/data", entry);
        assertNotNull(cache.get("https://feed.example/api/1.4/data"));

        tap("clearcache");
        tap("clearcache");
        assertNull(cache.get("https://feed.example/api/1.4/data"));
        waitFor(() -> pref("cache").getSummary() != null);
        assertTrue(pref("cache").getSummary().toString().matches("\\d+(\\.\\d)? [kMGT]?B / .+"));
    }

    @Test
    public void theCacheSizeBarStoresItsValue() throws Exception {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref("cacheseek")) {
                list.setSelection(i);
            }
        }
        idleFor(100);
        RangeSeekBar<?> bar = find(list, RangeSeekBar.class);
        float x = bar.getWidth() / 2f;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        long saved = AppController.getInstance().getMaxCacheSizeFromPreferences();
        assertEquals(50, Math.round(saved * 100.0 / AppController.getInstance().getMaxCachePossibleSize()));
        assertEquals(saved, AppController.getInstance().getMaxCacheSize());
        String max = SettingsFragment.humanReadableByteCount(saved, true);
        waitFor(() -> pref("cache").getSummary() != null && pref("cache").getSummary().toString().endsWith(max));
        assertTrue(pref("cache").getSummary().toString().endsWith(" / " + max));
    }

    @Test
    public void aNewProfilePictureIsUploadedAndShown() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView picture = (ImageView) settings.getView().findViewById(R.id.profileFrontImage);
        picture.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        waitFor(() -> account().optString("thumb").equals(AppController.getMe().getThumbUrl())
                && !account().optString("thumb").isEmpty());

        byte[] saved = Files.readAllBytes(new File(IOHelper.getProfileImagePath()).toPath());
        assertTrue(saved.length > 0);
        assertArrayEquals(saved, server.data.pictures.values().iterator().next());
        assertTrue(AppController.getMe().getThumbUrl().startsWith("https://www.viewer.example/avatars/annlee-"));
        // The saved picture is decoded and rounded off the main thread before it shows.
        waitFor(() -> picture.getDrawable() != null);
        assertNotNull(picture.getDrawable());
    }

    @Test
    public void aTutorialOpensThePlayerOnlyWithANetwork() throws Exception {
        tap("tutorials");
        Fragment tutorials = activity.getFragmentManager().findFragmentByTag("tutorials");
        assertTrue(tutorials instanceof TutorialFragment);
        idleFor(500);
        ViewGroup grid = (ViewGroup) tutorials.getView().findViewById(R.id.activityList);
        assertEquals("Selfie", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());

        grid.getChildAt(0).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimplePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://media.service.example/info/tutorial_selfie.mp4", player.getDataString());
        assertTrue(player.getBooleanExtra("player_autoplay", false));
        VideoView video = find(Robolectric.buildActivity(SimplePlayerActivity.class, player).setup().get()
                .getWindow().getDecorView(), VideoView.class);
        assertEquals(player.getDataString(), shadowOf(video).getVideoURIString());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        grid.getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleFor(3100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logOutSignsTheUserOut() throws Exception {
        TextView login = (TextView) settings.getView().findViewById(R.id.logoutBtn);
        assertEquals("LOG OUT", login.getText().toString());
        login.performClick();
        assertFalse(AppController.isLogged());
        assertEquals("LOG IN", login.getText().toString());
        assertEquals(SocialLoginActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("settings") == null);
        assertTrue(server.data.sessions.isEmpty());
        assertNull(activity.getFragmentManager().findFragmentByTag("settings"));
    }

    @Test
    public void theDeleteAccountStepsReachTheSuccessPage() {
        tap("deleteAccount");
        View first = activity.getFragmentManager().findFragmentByTag("deleteAccount").getView();
        ListView choices = (ListView) first.findViewById(R.id.choices);
        idleFor(500);
        int other = choices.getCount() - 1;
        choices.performItemClick(choices.getChildAt(other), other, choices.getItemIdAtPosition(other));
        assertEquals(View.VISIBLE, first.findViewById(R.id.description).getVisibility());
        first.findViewById(R.id.continueBtn).performClick();
        idleFor(500);
        activity.getFragmentManager().findFragmentByTag("deleteAccountConfirmation").getView()
                .findViewById(R.id.continueBtn).performClick();
        idleFor(500);
        Fragment done = activity.getFragmentManager().findFragmentByTag("deleteAccountSuccessful");
        assertTrue(done instanceof DeleteAccoutSuccessfulFragment);
        assertTrue(done.isVisible());
        assertEquals("Delete My Account", ((TextView) TabActivity.actionBarTitleView).getText().toString());
    }
}
