package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.server.StubServer;
import com.beltevik.fyuse.settings.SettingsFragment;
import com.beltevik.sdk.SocialLoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Profiles, followers and galleries, through the pages TabActivity pushes, against the server
 * stand-in; ann is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StubServer server;
    private TabActivity tabs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppController.firstFeedResponse = null;
        account("ann");
        account("bob").put("description", "Sails boats");
        account("carol");
        server.data.sessions.put("token-ann", "ann@mail.example");
        // Signed in as the sign-in screens do it, with the server's reply.
        assertTrue(AppController.getInstance().updateUsernameFromJSON(new JSONObject().put("success", 1)
                .put("token", "token-ann").put("username", "ann").put("display", "Ann").toString()));
    }

    private void start() {
        tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    private JSONObject account(String username) throws Exception {
        JSONObject account = new JSONObject().put("email", username + "@mail.example").put("username", username)
                .put("display", username.substring(0, 1).toUpperCase() + username.substring(1)).put("thumb", "");
        server.data.accounts.put(username + "@mail.example", account);
        return account;
    }

    private Set<String> follows(String username) {
        return server.data.follows.get(username);
    }

    private void follow(String username, String... followed) {
        server.data.follows.put(username, new LinkedHashSet<>(Arrays.asList(followed)));
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private ProfileFragment openProfile(final String username) throws Exception {
        FeedUserItem user = new FeedUserItem();
        user.setUserName(username);
        tabs.segueWithUser(user);
        idleUntil(() -> tabs.getFragmentManager().findFragmentByTag(username) instanceof ProfileFragment);
        final ProfileFragment profile = (ProfileFragment) tabs.getFragmentManager().findFragmentByTag(username);
        idleUntil(() -> text(profile, R.id.profile_followers_number).length() > 0);
        // The galleries reply picks the page's tab; a tap that comes before it is undone by it.
        idleUntil(() -> profile.feedType != FeedType.Undecided);
        return profile;
    }

    private static View view(FeedFragment page, int id) {
        return page.feedView.findViewById(id);
    }

    private static String text(FeedFragment page, int id) {
        View view = view(page, id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static AdapterView<?> grid(FeedFragment page, int id) {
        return (AdapterView<?>) view(page, id);
    }

    @Test
    public void profileFromTheFeedShowsTheUserAndFollowingTogglesTheirFollowers() throws Exception {
        follow("carol", "bob");
        server.data.addFyuse("bob", "first");
        server.data.addFyuse("bob", "second");
        start();
        final FeedFragment feed = (FeedFragment) tabs.getFragmentManager().findFragmentById(R.id.tabContent);
        idleUntil(() -> feed.listAdapter != null && feed.listAdapter.getCount() == 2);
        View row = feed.listAdapter.getView(0, null, feed.theListView);
        row.findViewById(R.id.name).performClick();
        idleUntil(() -> tabs.getFragmentManager().findFragmentByTag("bob") instanceof ProfileFragment);
        final ProfileFragment profile = (ProfileFragment) tabs.getFragmentManager().findFragmentByTag("bob");
        idleUntil(() -> text(profile, R.id.profile_followers_number).length() > 0);
        idleUntil(() -> profile.listAdapter != null && profile.listAdapter.getCount() == 2);

        assertEquals("Bob", ((TextView) TabActivity.actionBarTitleView).getText().toString());
        assertEquals("1", text(profile, R.id.profile_followers_number));
        assertEquals("0", text(profile, R.id.profile_following_number));
        assertEquals("2", text(profile, R.id.profile_shared_n));
        assertEquals("Sails boats", text(profile, R.id.description));

        View follow = view(profile, R.id.profileFollowIcons);
        assertEquals(View.VISIBLE, view(profile, R.id.addFriendIcon).getVisibility());
        follow.performClick();
        idleUntil(() -> follows("ann") != null && follows("ann").contains("bob"));
        assertEquals("2", text(profile, R.id.profile_followers_number));
        assertEquals(View.VISIBLE, view(profile, R.id.followingIcon).getVisibility());
        assertEquals(1, AppController.getMe().getFollowing());

        follow.performClick();
        idleUntil(() -> !follows("ann").contains("bob"));
        assertEquals("1", text(profile, R.id.profile_followers_number));
        assertEquals(View.VISIBLE, view(profile, R.id.addFriendIcon).getVisibility());
    }

    @Test
    public void followersListListsWhoFollowsThem() throws Exception {
        follow("carol", "bob");
        follow("ann", "carol");
        start();
        final ProfileFragment profile = openProfile("bob");
        view(profile, R.id.profile_followers).performClick();
        final AdapterView<?> list = grid(profile, R.id.followersList);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        FeedUserItem follower = (FeedUserItem) list.getAdapter().getItem(0);
        assertEquals("carol", follower.getUserName());
        assertEquals("Carol", follower.getDisplayName());
        assertTrue(follower.areYouFollowing());
    }

    @Test
    public void blockingStopsBothFollowingAndTheMenuOffersUnblock() throws Exception {
        follow("ann", "bob");
        follow("bob", "ann");
        start();
        ProfileFragment profile = openProfile("bob");
        TabActivity.actionBarRightButtonSecond.performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        TextView block = (TextView) options.findViewById(R.id.profileBlock);
        assertEquals("Profile block", block.getText().toString());
        block.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> server.data.blocks.containsKey("ann") && server.data.blocks.get("ann").contains("bob"));
        assertFalse(follows("ann").contains("bob"));
        assertFalse(follows("bob").contains("ann"));

        TabActivity.actionBarRightButtonSecond.performClick();
        assertEquals("Profile unblock", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.profileBlock)).getText().toString());
    }

    /** The page on top of the back stack. */
    private android.app.Fragment top() {
        return tabs.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The gallery form's name field gets the title; its action button saves. */
    private void saveGalleryForm(String title) throws Exception {
        idleUntil(() -> top() instanceof com.beltevik.fyuse.explore.GalleryFragment);
        View form = top().getView();
        ((EditText) form.findViewById(R.id.name)).setText(title);
        form.findViewById(R.id.action).performClick();
    }

    private String activityString(int id) {
        return tabs.getString(id);
    }

    /** The galleries list's debounce (a second) is over. */
    private static void afterDebounce() throws Exception {
        Thread.sleep(1100);
    }

    private static void longPress(final AdapterView<?> grid, final int position) throws Exception {
        idleUntil(() -> grid.getChildCount() > position);
        grid.getChildAt(position).performLongClick();
    }

    /** The signed-in user's own profile, as the Profile tab shows it. */
    private GalleryViewFragment openOwnProfile() throws Exception {
        tabs.findViewById(R.id.tabProfile).performClick();
        idleUntil(() -> tabs.getFragmentManager().findFragmentById(R.id.tabContent) instanceof GalleryViewFragment);
        final GalleryViewFragment profile = (GalleryViewFragment) tabs.getFragmentManager().findFragmentById(R.id.tabContent);
        idleUntil(() -> text(profile, R.id.profile_followers_number).length() > 0);
        // The galleries reply picks the page's tab; a tap that comes before it is undone by it.
        idleUntil(() -> profile.feedType != FeedType.Undecided);
        return profile;
    }

    @Test
    public void profileTabSignsInFirstThenShowsTheOwnProfileWhoseSettingsButtonOpensSettings() throws Exception {
        AppController.getInstance().logout();
        server.data.accounts.get("ann@mail.example").put("password", "secret1").put("description", "Rows boats");
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        tabs = controller.get();
        tabs.findViewById(R.id.tabProfile).performClick();
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.tabContent) instanceof FeedFragment);
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SocialLoginActivity.class.getName(), signIn.getComponent().getClassName());

        SocialLoginActivity login = Robolectric.buildActivity(SocialLoginActivity.class, signIn).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.startupLoginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.loginEmail)).setText("ann@mail.example");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        idleUntil(login::isFinishing);
        controller.pause().resume();
        idleUntil(() -> tabs.getFragmentManager().findFragmentById(R.id.tabContent) instanceof GalleryViewFragment);
        final GalleryViewFragment profile = (GalleryViewFragment) tabs.getFragmentManager().findFragmentById(R.id.tabContent);
        idleUntil(() -> text(profile, R.id.description).length() > 0);
        assertEquals("Ann", ((TextView) TabActivity.actionBarTitleView).getText().toString());
        assertEquals("Rows boats", text(profile, R.id.description));

        TabActivity.actionBarLeftButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SettingsFragment settings = (SettingsFragment) tabs.getFragmentManager().findFragmentByTag("settings");
        assertEquals("Rows boats", ((EditTextPreference) settings.findPreference("desc")).getText());
        // Back on the profile, its bar is its own again.
        TabActivity.actionBarLeftButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(null, tabs.getFragmentManager().findFragmentByTag("settings"));
        assertEquals("Ann", ((TextView) TabActivity.actionBarTitleView).getText().toString());
        TabActivity.actionBarLeftButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(tabs.getFragmentManager().findFragmentByTag("settings") instanceof SettingsFragment);
    }

    @Test
    public void ownerMakesEditsAndRemovesAGallery() throws Exception {
        start();
        final ProfileFragment profile = openOwnProfile();
        final AdapterView<?> galleries = grid(profile, R.id.galleries_grid_view);
        idleUntil(() -> galleries.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, galleries.getVisibility());

        // The first tile opens the form for a new gallery; a one-letter name is refused there.
        galleries.getAdapter().getView(0, null, galleries).performClick();
        saveGalleryForm("B");
        assertEquals(activityString(R.string.m_GALLERY_NAME_SMALL), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof com.beltevik.fyuse.explore.GalleryFragment);
        saveGalleryForm("Boats");
        idleUntil(() -> galleries.getAdapter().getCount() == 2);
        GalleryItem made = (GalleryItem) galleries.getAdapter().getItem(1);
        assertEquals("Boats", made.getTitle());
        assertEquals("ann", server.data.galleries.get(made.getUid()).getString("owner"));

        afterDebounce();
        longPress(galleries, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryEdit).performClick();
        final Object beforeEdit = galleries.getAdapter().getItem(1);
        saveGalleryForm("Sail boats");
        idleUntil(() -> "Sail boats".equals(server.data.galleries.get(made.getUid()).optString("title")));
        // the list the edit reloads has come (a reload asked for while one runs is dropped)
        idleUntil(() -> galleries.getAdapter().getItem(1) != beforeEdit);

        afterDebounce();
        longPress(galleries, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryRemove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> server.data.galleries.isEmpty());
        idleUntil(() -> galleries.getAdapter().getCount() == 1);

        // A gallery the server does not make is told, and not listed.
        server.route("POST", "/api/1.4/data/category/make", request -> StubServer.Reply.error(500, "down"));
        afterDebounce();
        galleries.getAdapter().getView(0, null, galleries).performClick();
        saveGalleryForm("Boats");
        idleUntil(() -> activityString(R.string.m_GALLERY_NOT_CHANGED).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, galleries.getAdapter().getCount());
    }
}
