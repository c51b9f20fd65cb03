package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.explore.ExploreNewFragment;
import com.beltevik.fyuse.server.Fyuse;
import com.beltevik.fyuse.server.StubServer;
import com.beltevik.sdk.SocialLoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Explore tab (explore.ExploreNewFragment) against the server stand-in: its hashtags and
 * carousel, its galleries, the search, Recent and Popular.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    private StubServer server;
    private TabActivity activity;
    private String galleryFyuse;

    @Before
    public void setUp() throws Exception {
        // As in a new process: no channels fetch left in flight by the previous test.
        Field fetching = ExploreNewFragment.class.getDeclaredField("fetching");
        fetching.setAccessible(true);
        fetching.set(null, false);
        server = StubServer.start();
        server.data.accounts.put("alice@mail.example", new JSONObject().put("email", "alice@mail.example")
                .put("password", "pw").put("username", "alice").put("display", "Alice Alpine").put("thumb", ""));
        server.data.galleries.put("g1", new JSONObject().put("uid", "g1").put("owner", "alice").put("title", "Trips")
                .put("description", "").put("public", true).put("date", 1));
        Fyuse inGallery = server.data.addFyuse("alice", "Snow #alps #cats");
        inGallery.categories.add("g1");
        galleryFyuse = inGallery.id;
        server.data.addFyuse("bob", "Sofa #cats");
        server.data.carousel.add(card(4, "Our blog", new JSONObject().put("a", "https://blog.example/post")));
        server.data.carousel.add(card(5, "A place", new JSONObject().put("a", 1.0).put("o", 2.0).put("r", "Here")));
        server.data.carousel.add(card(6, "Tutorials", new JSONObject()));
        activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        activity.findViewById(R.id.tabExplore).performClick();
        waitFor(() -> channels() != null && channels().getCount() == 2);
    }

    private static JSONObject card(int type, String title, JSONObject target) throws Exception {
        return new JSONObject().put("i", "card-" + type).put("t", title).put("g", "").put("c", "").put("v", type).put("d", target);
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private GridView channels() {
        return (GridView) activity.findViewById(R.id.hashtags_grid_view);
    }

    /** The grid's cell that shows the title. */
    private View cell(GridView grid, String title) {
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) cell.findViewById(R.id.title)).getText().toString())) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + title);
    }

    private Fragment page(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void exploreTabShowsTheHashtagsAndTheCarousel() {
        assertEquals("2", ((TextView) cell(channels(), "#cats").findViewById(R.id.fyuses)).getText().toString());
        assertEquals("1", ((TextView) cell(channels(), "#alps").findViewById(R.id.fyuses)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.noHashtags).getVisibility());
        // The place card is left out.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.content_fragment)).getAdapter().getCount());
    }

    @Test
    public void tappingAHashtagOpensItsFeed() throws Exception {
        cell(channels(), "#cats").performClick();
        waitFor(() -> page("#cats") instanceof FeedFragment);
        assertEquals("cats", page("#cats").getArguments().getString("hashtag"));
    }

    @Test
    public void aGalleryTileAsksASignedOutUserToSignInThenOpensTheGallerysFyuses() throws Exception {
        GridView galleries = (GridView) activity.findViewById(R.id.channels_grid_view);
        assertEquals(1, galleries.getCount());
        View tile = cell(galleries, "Trips");
        assertEquals("1", ((TextView) tile.findViewById(R.id.fyuses)).getText().toString());
        tile.performClick();
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SocialLoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(null, page("g1"));

        server.data.sessions.put("token-alice", "alice@mail.example");
        assertTrue(AppController.getInstance().updateUsernameFromJSON(new JSONObject().put("success", 1)
                .put("token", "token-alice").put("username", "alice").put("display", "Alice Alpine").toString()));
        tile.performClick();
        waitFor(() -> page("g1") instanceof GalleryFragment);
        final GalleryFragment gallery = (GalleryFragment) page("g1");
        waitFor(() -> gallery.listAdapter != null && gallery.listAdapter.getCount() == 1);
        assertEquals(galleryFyuse, gallery.listAdapter.getItem(0).fyuseId);
    }

    @Test
    public void tappingTheWebCardOpensTheWebPage() throws Exception {
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.content_fragment);
        waitFor(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        waitFor(() -> page("https://blog.example/post") instanceof SettingsWebView);
    }

    @Test
    public void searchSwitchesBetweenUsersAndHashtags() throws Exception {
        final AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.searchInput);
        final ListAdapter results = search.getAdapter();
        activity.findViewById(R.id.usersSwitch).performClick();
        search.setText("al");
        waitFor(() -> results.getCount() == 1 && "Alice Alpine".equals(results.getItem(0)));
        activity.findViewById(R.id.hashtagsSwitch).performClick();
        waitFor(() -> results.getCount() == 1 && "alps".equals(results.getItem(0)));
        search.setText("zz");
        waitFor(() -> results.getCount() == 0);
        search.setText("alp");
        waitFor(() -> results.getCount() == 1);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> page("alps") instanceof FeedFragment);
        assertEquals("hashtag", page("alps").getArguments().getString("type"));
    }

    @Test
    public void recentAndPopularOpenTheExplorePageOfTheirType() throws Exception {
        activity.findViewById(R.id.recent).performClick();
        waitFor(() -> page("recent") != null && page("recent").getView() != null);
        WebView web = (WebView) page("recent").getView().findViewById(R.id.webview_container);
        String recent = shadowOf(web).getLastLoadedUrl();
        assertTrue(recent, recent.endsWith("&type=recent"));
        // The page's links are the app's own: a fyuse's opens its page.
        String html;
        try (InputStream in = new URL(recent).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        final Matcher link = Pattern.compile("href=\"([^\"]*/v/([^\"]+))\"").matcher(html);
        assertTrue(html, link.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        waitFor(() -> page(link.group(2)) instanceof FeedFragment);
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(() -> page("recent") == null);
        activity.findViewById(R.id.popular).performClick();
        waitFor(() -> page("popular") != null && page("popular").getView() != null);
        web = (WebView) page("popular").getView().findViewById(R.id.webview_container);
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("type=recent"));
    }
}
