package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.beltevik.fyuse.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Explore tab against the server stand-in: its channels, the search, Recent and Popular.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    private TabActivity activity;

    @Before
    public void setUp() throws Exception {
        // As in a new process: no channels fetch left in flight by the previous test.
        Field fetching = ChannelsFragment.class.getDeclaredField("fetching");
        fetching.setAccessible(true);
        fetching.set(null, false);
        StubServer server = StubServer.start();
        server.data.accounts.put("alice@mail.example", new JSONObject().put("email", "alice@mail.example")
                .put("password", "pw").put("username", "alice").put("display", "Alice Alpine").put("thumb", ""));
        server.data.addFyuse("alice", "Snow #alps #cats");
        server.data.addFyuse("bob", "Sofa #cats");
        activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        activity.findViewById(R.id.tabExplore).performClick();
        waitFor(() -> channels() != null && channels().getCount() == 2);
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private GridView channels() {
        return (GridView) activity.findViewById(R.id.channels_grid_view);
    }

    /** The grid's cell that shows the title. */
    private View cell(String title) {
        for (int i = 0; i < channels().getCount(); i++) {
            View cell = channels().getAdapter().getView(i, null, channels());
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
    public void exploreTabShowsTheHashtagsWithTheirCounts() {
        assertEquals("2", ((TextView) cell("#cats").findViewById(R.id.fyuses)).getText().toString());
        assertEquals("1", ((TextView) cell("#alps").findViewById(R.id.fyuses)).getText().toString());
    }

    @Test
    public void tappingAChannelOpensItsFeed() throws Exception {
        cell("#cats").performClick();
        waitFor(() -> page("gallery-#cats") instanceof FeedFragment);
        assertEquals("cats", page("gallery-#cats").getArguments().getString("hashtag"));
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
