package com.beltevik.fyuse.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.FeedFragment;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.server.Fyuse;
import com.beltevik.fyuse.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A fyuse's comments, opened from its row in the Feed tab, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private StubServer server;
    private Fyuse fyuse;
    private TabActivity tab;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppController.firstFeedResponse = null;
        account("ann", "Ann Lee");
        account("anna", "Anna Bell");
        account("bob", "Bob Stone");
        fyuse = server.data.addFyuse("ann", "Evening");
    }

    private void account(String username, String display) throws Exception {
        String email = username + "@mail.example";
        synchronized (server.data) {
            server.data.accounts.put(email, new JSONObject().put("email", email).put("password", "secret1")
                    .put("username", username).put("display", display).put("thumb", ""));
            server.data.sessions.put("token-" + username, email);
        }
    }

    /** Signs the app in as the user, as a log-in reply does. */
    private void signIn(String username) throws Exception {
        JSONObject account = server.data.accountOf(username);
        assertTrue(AppController.getInstance().updateUsernameFromJSON(new JSONObject().put("success", 1)
                .put("token", "token-" + username).put("username", username)
                .put("display", account.getString("display")).put("thumb", "").toString()));
    }

    /** A comment the server holds, made that many seconds ago; the newest comes first. */
    private void comment(String username, String content, int secondsAgo) throws Exception {
        JSONObject account = server.data.accountOf(username);
        synchronized (server.data) {
            fyuse.comments.add(0, new JSONObject().put("id", "c-" + fyuse.comments.size()).put("content", content)
                    .put("date", System.currentTimeMillis() / 1000 - secondsAgo).put("username", username)
                    .put("display", account.getString("display")).put("thumb", ""));
        }
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The Feed tab's row of the fyuse, once listed. */
    private View feedRow() throws Exception {
        tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        final FeedFragment feed = (FeedFragment) tab.getFragmentManager().findFragmentById(R.id.tabContent);
        idleUntil(() -> feed.feedView != null && feed.feedView.findViewById(R.id.commentButton) != null);
        return feed.feedView;
    }

    /** The comments, opened with the row's comment button, once the list shows that many. */
    private ListView openComments(final int count) throws Exception {
        feedRow().findViewById(R.id.commentButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CommentsFragment comments = (CommentsFragment) tab.getSupportFragmentManager().findFragmentByTag("comments");
        final ListView list = (ListView) comments.getView().findViewById(R.id.commentsList);
        idleUntil(() -> list.getChildCount() == count);
        return list;
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    /** The picture an image view shows, or null. */
    private static Bitmap picture(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /** The urls (holding part) of the requests the app has sent and not had answered yet. */
    private static List<String> pending(String part) {
        final List<String> urls = new ArrayList<>();
        AppController.getInstance().getRequestQueue().cancelAll(request -> {
            if (request.getUrl().contains(part)) {
                urls.add(request.getUrl());
            }
            return false;
        });
        return urls;
    }

    @Test
    public void commentsAreListedOldestFirstWithNamesTimesAndLinks() throws Exception {
        comment("bob", "First!", 2 * 3600);
        comment("anna", "@[ann~Ann Lee]] loves #sunset", 60);
        account("carl", "Carl Hill");
        signIn("carl");
        ListView list = openComments(2);

        View first = list.getChildAt(0);
        assertEquals("Bob Stone", text(first, R.id.name));
        assertEquals("First!", text(first, R.id.comment));
        assertEquals("2 hours ago", text(first, R.id.timestamp));
        View second = list.getChildAt(1);
        assertEquals("Anna Bell", text(second, R.id.name));
        assertEquals("1 minute ago", text(second, R.id.timestamp));
        // Comments of others on another's fyuse: none can be deleted, each can be replied to.
        assertEquals(View.GONE, visibility(first, R.id.delete_comment_layout));
        assertEquals(View.VISIBLE, visibility(first, R.id.reply_comment_layout));

        // The mention shows as the name; the hashtag opens its feed.
        final TextView content = (TextView) second.findViewById(R.id.comment);
        idleUntil(() -> content.getText() instanceof Spanned);
        assertEquals("@Ann Lee loves #sunset", content.getText().toString());
        Spanned spanned = (Spanned) content.getText();
        ClickableSpan hashtag = spanned.getSpans(spanned.length() - 1, spanned.length(), ClickableSpan.class)[0];
        hashtag.onClick(content);
        shadowOf(Looper.getMainLooper()).idle();
        final FeedFragment page = (FeedFragment) tab.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("hashtag", page.getArguments().getString("type"));
        assertEquals("sunset", page.getArguments().getString("hashtag"));
    }

    @Test
    public void aSignedInUserPostsACommentAndTheEntryCountsIt() throws Exception {
        signIn("bob");
        ListView list = openComments(0);
        CommentsFragment comments = (CommentsFragment) tab.getSupportFragmentManager().findFragmentByTag("comments");
        View screen = comments.getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nocomments).getVisibility());

        // An empty comment is not sent.
        screen.findViewById(R.id.postButton).performClick();
        assertTrue(pending("/comment/post/").isEmpty());

        AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.postCommentContent);
        box.setText("Great light & colours");
        screen.findViewById(R.id.postButton).performClick();
        assertEquals("", box.getText().toString());
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Great light & colours", text(list.getChildAt(0), R.id.comment));
        assertEquals("Bob Stone", text(list.getChildAt(0), R.id.name));
        assertEquals(View.GONE, screen.findViewById(R.id.nocomments).getVisibility());
        assertEquals("Great light & colours", fyuse.comments.get(0).getString("content"));

        assertEquals("Comments (1)", text(feedRow(), R.id.commentButton));
    }

    @Test
    public void theAuthorAndTheFyusesOwnerDeleteComments() throws Exception {
        comment("anna", "Hers", 120);
        comment("bob", "Mine", 60);
        signIn("bob");
        final ListView list = openComments(2);
        assertEquals(View.GONE, visibility(list.getChildAt(0), R.id.delete_comment_layout));
        View mine = list.getChildAt(1);
        assertEquals(View.VISIBLE, visibility(mine, R.id.delete_comment_layout));
        assertEquals(View.GONE, visibility(mine, R.id.reply_comment_layout));
        mine.findViewById(R.id.delete_comment_btn).performClick();
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Hers", text(list.getChildAt(0), R.id.comment));
        assertEquals(1, fyuse.comments.size());

        // The fyuse's owner may delete anyone's comment on it.
        signIn("ann");
        final ListView owners = openComments(1);
        assertEquals(View.VISIBLE, visibility(owners.getChildAt(0), R.id.delete_comment_layout));
        owners.getChildAt(0).findViewById(R.id.delete_comment_btn).performClick();
        idleUntil(() -> owners.getChildCount() == 0);
        assertEquals(0, fyuse.comments.size());
    }

    @Test
    public void typingAMentionSuggestsUsersAndPickingOneInsertsIt() throws Exception {
        comment("anna", "Lovely", 60);
        server.data.accountOf("ann").put("thumb", fyuse.path() + "thumb.jpg");
        signIn("bob");
        openComments(1);
        View screen = tab.getSupportFragmentManager().findFragmentByTag("comments").getView();
        final AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.postCommentContent);
        box.requestFocus();
        // Typed one key at a time, each search answered before the next key. A bare "@" offers
        // those who commented.
        screen.findViewById(R.id.insertUserTag).performClick();
        idleUntil(() -> pending("/user/search").isEmpty());
        assertEquals(1, box.getAdapter().getCount());
        box.append("a");
        idleUntil(() -> pending("/user/search").isEmpty());
        box.append("n");
        idleUntil(() -> pending("/user/search").isEmpty());
        assertEquals(2, box.getAdapter().getCount());
        assertEquals("Ann Lee", ((cArrayAdapter) box.getAdapter()).getItem(0).getDisplayName());

        // The drop-down shows the suggestions, and a tap on one picks it. (The host reports the
        // window as gone, getWindowVisibility() GONE, so the view does not open it itself.)
        box.showDropDown();
        final ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        idleUntil(() -> suggestions.getChildCount() == 2);
        assertEquals("Anna Bell", text(suggestions.getChildAt(1), R.id.autoCompleteResult));
        // Ann's row, with her picture, reused for Anna, who has none, shows no picture.
        final ImageView annPicture = (ImageView) suggestions.getChildAt(0).findViewById(R.id.profileImg);
        idleUntil(() -> picture(annPicture) != null);
        View reused = box.getAdapter().getView(1, suggestions.getChildAt(0), suggestions);
        assertNull(picture((ImageView) reused.findViewById(R.id.profileImg)));
        suggestions.performItemClick(suggestions.getChildAt(1), 1, 1);
        assertEquals("@Anna Bell ", box.getText().toString());

        box.append("hi");
        screen.findViewById(R.id.postButton).performClick();
        idleUntil(() -> fyuse.comments.size() == 2);
        assertEquals("@[anna~Anna Bell]] hi", fyuse.comments.get(0).getString("content"));
    }

    @Test
    public void theOlderCommentsActivityListsTheComments() throws Exception {
        comment("bob", "First!", 60);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("id", fyuse.id).putExtra("comments", 1);
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.commentsList);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("First!", text(list.getChildAt(0), R.id.comment));
    }

    @Test
    public void theOlderCommentsActivityAsksOnceWhenTheServerFailsAndKeepsAFailedComment() throws Exception {
        signIn("bob");
        final AtomicInteger asked = new AtomicInteger();
        server.routePrefix("GET", "/api/1.1/data/comment/get/", request -> {
            asked.incrementAndGet();
            return StubServer.Reply.error(500, "down");
        });
        server.routePrefix("POST", "/api/1.1/data/comment/post/", request -> StubServer.Reply.error(500, "down"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("id", fyuse.id).putExtra("comments", 1);
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        idleUntil(() -> asked.get() > 0 && pending("/comment/get/").isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, asked.get());

        final EditText box = (EditText) activity.findViewById(R.id.postCommentContent);
        box.setText("Lovely");
        activity.findViewById(R.id.postButton).performClick();
        assertEquals("", box.getText().toString());
        idleUntil(() -> "Lovely".equals(box.getText().toString()));
    }
}
