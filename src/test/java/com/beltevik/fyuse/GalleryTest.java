package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * A gallery's page (GalleryFragment), opened as a galleries list opens it, against the server
 * stand-in; ann is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private StubServer server;
    private TabActivity tabs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppController.firstFeedResponse = null;
        for (String username : new String[] { "ann", "bob" }) {
            server.data.accounts.put(username + "@mail.example", new JSONObject().put("email", username + "@mail.example")
                    .put("username", username).put("display", username.toUpperCase()).put("thumb", ""));
        }
        server.data.sessions.put("token-ann", "ann@mail.example");
        assertTrue(AppController.getInstance().updateUsernameFromJSON(new JSONObject().put("success", 1)
                .put("token", "token-ann").put("username", "ann").put("display", "ANN").toString()));
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * A gallery of the owner with two of its three fyuses, and its page opened as a galleries list
     * opens it: the item becomes the active gallery, then the page is pushed.
     */
    private GalleryFragment openGallery(String owner) throws Exception {
        server.data.galleries.put("g1", new JSONObject().put("uid", "g1").put("owner", owner).put("title", "Trips")
                .put("description", "Far away").put("public", true).put("date", 1));
        server.data.addFyuse(owner, "in the gallery").categories.add("g1");
        server.data.addFyuse(owner, "not in it");
        server.data.addFyuse(owner, "also in it").categories.add("g1");
        tabs = Robolectric.buildActivity(TabActivity.class).setup().get();

        GalleryItem item = new GalleryItem();
        item.setUid("g1");
        item.setTitle("Trips");
        item.setCategoryPublic(true);
        item.setSubscribeable(true);
        item.setOwnGalleries(owner.equals("ann"));
        TabActivity.setActiveGalleryItem(item);
        Bundle args = new Bundle();
        args.putString("type", "gallery");
        args.putString("uid", "g1");
        args.putString("title", "Trips");
        tabs.segueWithArgs(args, "g1");
        idleUntil(() -> top() instanceof GalleryFragment);
        final GalleryFragment gallery = (GalleryFragment) top();
        idleUntil(() -> gallery.listAdapter != null && gallery.listAdapter.getCount() == 2);
        return gallery;
    }

    private android.app.Fragment top() {
        return tabs.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String text(FeedFragment page, int id) {
        return ((TextView) page.feedView.findViewById(id)).getText().toString();
    }

    private static String title() {
        return ((TextView) TabActivity.actionBarTitleView).getText().toString();
    }

    @Test
    public void anotherUsersGalleryListsItsFyusesAndItsHeaderSubscribes() throws Exception {
        final GalleryFragment gallery = openGallery("bob");
        idleUntil(() -> text(gallery, R.id.displayUser).equals("BOB"));
        assertEquals("Trips", title());
        assertEquals("Far away", text(gallery, R.id.description));

        TextView subscribe = (TextView) gallery.feedView.findViewById(R.id.subscribe);
        assertEquals("Subscribe", subscribe.getText().toString());
        subscribe.performClick();
        idleUntil(() -> server.data.subscriptions.containsKey("ann") && server.data.subscriptions.get("ann").contains("g1"));
        assertEquals("Unsubscribe", subscribe.getText().toString());
        subscribe.performClick();
        idleUntil(() -> !server.data.subscriptions.get("ann").contains("g1"));
    }

    @Test
    public void ownerRenamesAndRemovesTheGalleryFromItsOptions() throws Exception {
        openGallery("ann");
        // Own galleries have no subscribe header.
        assertEquals(null, top().getView().findViewById(R.id.subscribe));

        TabActivity.actionBarRightButtonSecond.performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.subscribeToChannel).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryEdit).performClick();
        idleUntil(() -> top() instanceof com.beltevik.fyuse.explore.GalleryFragment);
        View form = top().getView();
        assertEquals("Trips", ((EditText) form.findViewById(R.id.name)).getText().toString());
        ((EditText) form.findViewById(R.id.name)).setText("Far trips");
        form.findViewById(R.id.action).performClick();
        idleUntil(() -> "Far trips".equals(server.data.galleries.get("g1").optString("title")));
        idleUntil(() -> top() instanceof GalleryFragment);
        assertEquals("Far trips", title());

        TabActivity.actionBarRightButtonSecond.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryRemove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> server.data.galleries.isEmpty());
        idleUntil(() -> tabs.getFragmentManager().getBackStackEntryCount() == 0);
        assertFalse(top() instanceof GalleryFragment);
    }
}
