package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.beltevik.fyuse.Activity.ActivityFragment;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.data.GalleryLocalItem;
import com.beltevik.fyuse.data.Message;
import com.beltevik.fyuse.device.StandInDevice;
import com.beltevik.fyuse.data.MessageThread;
import com.beltevik.fyuse.feed.FeedUserItem;
import com.beltevik.fyuse.messaging.MessageDetailsFragment;
import com.beltevik.fyuse.server.Conversation;
import com.beltevik.fyuse.server.StubServer;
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
import java.util.function.BooleanSupplier;

/**
 * The Activity tab (notifications and the conversation list) and conversations, through
 * TabActivity's Activity tab, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest {

    private StubServer server;
    private ActivityController<TabActivity> app;
    private TabActivity tab;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        TabActivity.hideNotificationsBubble(); // the count is the app's (static), not a test's
        for (String name : Arrays.asList("ann", "bob", "cyd", "dan")) {
            server.data.accounts.put(name + "@mail.example", new JSONObject().put("email", name + "@mail.example")
                    .put("password", "secret").put("username", name).put("display", "Name " + name).put("thumb", ""));
        }
    }

    /** Signs the user in (a session of the server's) and opens the app's tabs, closing the last user's. */
    private void openAs(String username) throws Exception {
        if (app != null)
            app.pause().stop().destroy();
        server.data.sessions.put("token-" + username, username + "@mail.example");
        AppController.getInstance().updateUsernameFromJSON(new JSONObject().put("success", 1)
                .put("token", "token-" + username).put("username", username).put("display", "Name " + username)
                .put("thumb", "").toString());
        app = Robolectric.buildActivity(TabActivity.class).setup();
        tab = app.get();
        settle();
    }

    /** Runs the main looper, with time passing, until the condition holds (or about 5 s). */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
        }
    }

    private View find(int id) {
        return tab.getWindow().getDecorView().findViewById(id);
    }

    private Fragment page(String tag) {
        return tab.getFragmentManager().findFragmentByTag(tag);
    }

    private ListAdapter list(Fragment page, int id) {
        return ((android.widget.AbsListView) page.getView().findViewById(id)).getAdapter();
    }

    private void click(View row, int id) throws Exception {
        row.findViewById(id).performClick();
        settle();
    }

    /** Types into a recipient search and picks the user it offers. */
    private void pick(AutoCompleteTextView input, String username) throws Exception {
        input.setText(username);
        int[] found = {-1};
        waitFor(() -> {
            for (int i = 0; i < input.getAdapter().getCount(); i++) {
                if (input.getAdapter().getItem(i).equals("Name " + username))
                    found[0] = i;
            }
            return found[0] >= 0;
        });
        input.getOnItemClickListener().onItemClick(null, null, found[0], found[0]);
        settle();
    }

    private void showMessages() throws Exception {
        find(R.id.tabActivity).performClick();
        settle();
        find(R.id.messagesTab).performClick();
        settle();
    }

    private Conversation conversationOf(String... people) {
        for (Conversation c : server.data.conversations.values()) {
            if (c.participants.equals(Arrays.asList(people)))
                return c;
        }
        return null;
    }

    private boolean lists(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(((Message) adapter.getItem(i)).getTextBody()))
                return true;
        }
        return false;
    }

    @Test
    public void followAndCommentShowOnTheActivityTabAndOpenTheirPage() throws Exception {
        server.data.addActivity("ann", 5, "bob", null, null, null);
        server.data.addActivity("ann", 1, "cyd", "Nice one", "https://media.example/fyuse-1/", "fyuse-1");
        openAs("ann");
        TextView bubble = (TextView) find(R.id.notificationsBubble);
        waitFor(() -> bubble.getVisibility() == View.VISIBLE);
        assertEquals("2", bubble.getText().toString());

        find(R.id.tabActivity).performClick();
        settle();
        Fragment activity = tab.getFragmentManager().findFragmentById(R.id.tabContent);
        assertTrue(activity instanceof ActivityFragment);
        ListAdapter items = list(activity, R.id.activityList);
        waitFor(() -> items.getCount() == 2 && ((ActivityFragment) activity).isResumed());
        settle();
        assertEquals(2, items.getCount());
        assertEquals(View.GONE, bubble.getVisibility());
        View comment = items.getView(0, null, null);
        assertEquals("commented on your fyuse", ((TextView) comment.findViewById(R.id.status)).getText().toString());
        assertEquals("Nice one", ((TextView) comment.findViewById(R.id.comment)).getText().toString());
        View follow = items.getView(1, null, null);
        assertEquals("started following you", ((TextView) follow.findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, follow.findViewById(R.id.followersListAdd).getVisibility());

        click(comment, R.id.fyuseThumbImg);
        Fragment opened = page("fyuse-1");
        assertNotNull(opened);
        assertEquals("fyuse-1", opened.getArguments().getString("id"));
    }

    /** The Activity list on screen, once the tab's page has shown. */
    private android.widget.ListView activityList() throws Exception {
        settle();
        return (android.widget.ListView) tab.getFragmentManager().findFragmentById(R.id.tabContent).getView()
                .findViewById(R.id.activityList);
    }

    private static String name(android.widget.ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, null).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void theActivityListPagesOnPastThePollAndAfterANewNotification() throws Exception {
        for (int i = 1; i <= 13; i++) {
            server.data.accounts.put("fan" + i + "@mail.example", new JSONObject().put("username", "fan" + i)
                    .put("display", "Fan " + i).put("thumb", ""));
        }
        openAs("ann"); // the poll finds no notification yet
        // Dated in the last hour: the server takes a cursor at the present or later for the newest.
        for (int i = 1; i <= 12; i++)
            server.data.addActivity("ann", 5, "fan" + i, null, null, null).put("b", System.currentTimeMillis() / 1000 - 3600 + i);
        find(R.id.tabActivity).performClick();
        android.widget.ListView list = activityList();
        waitFor(() -> list.getCount() == 10);
        // A poll while the first page shows, then the list is scrolled to its bottom.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalConstants.NOTIFICATION_POLLING_INTERVAL_MS));
        settle();
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getCount() == 12);
        for (int i = 0; i < 12; i++)
            assertEquals("Fan " + (12 - i), name(list, i));

        // A later notification shows on the tab, and its list pages on again.
        server.data.addActivity("ann", 5, "fan13", null, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalConstants.NOTIFICATION_POLLING_INTERVAL_MS));
        waitFor(() -> find(R.id.notificationsBubble).getVisibility() == View.VISIBLE);
        find(R.id.tabActivity).performClick();
        android.widget.ListView reloaded = activityList();
        waitFor(() -> reloaded.getCount() == 10);
        assertEquals("Fan 13", name(reloaded, 0));
        reloaded.setSelection(reloaded.getCount() - 1);
        waitFor(() -> reloaded.getCount() == 13);
        assertEquals("Fan 1", name(reloaded, 12));
    }

    @Test
    public void theActivityTabAsksASignedOutUserToSignInFirst() throws Exception {
        app = Robolectric.buildActivity(TabActivity.class).setup();
        tab = app.get();
        find(R.id.tabActivity).performClick();
        settle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SocialLoginActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(tab.getFragmentManager().findFragmentById(R.id.tabContent) instanceof ActivityFragment);
    }

    @Test
    public void aNewConversationReachesTheOthersWithAnUnreadCount() throws Exception {
        openAs("ann");
        find(R.id.tabActivity).performClick();
        settle();
        TabActivity.actionBarRightButton.performClick();
        settle();
        Fragment compose = page("new_message");
        AutoCompleteTextView to = (AutoCompleteTextView) compose.getView().findViewById(R.id.searchInput);
        pick(to, "bob");
        pick(to, "cyd");
        ((EditText) compose.getView().findViewById(R.id.postMessageContent)).setText("Hello both");
        compose.getView().findViewById(R.id.postButton).performClick();
        waitFor(() -> lists(list(compose, R.id.messagesList), "Hello both"));
        Conversation conversation = conversationOf("ann", "bob", "cyd");
        assertEquals(1, conversation.messages.size());

        openAs("bob");
        showMessages();
        ListAdapter threads = list(tab.getFragmentManager().findFragmentById(R.id.tabContent), R.id.messagingList);
        waitFor(() -> threads.getCount() == 1);
        MessageThread thread = (MessageThread) threads.getItem(0);
        assertEquals(1, thread.getUnreadCount());
        assertEquals("Hello both", thread.getLastMessage());
        assertEquals(View.VISIBLE, threads.getView(0, null, null).findViewById(R.id.seen).getVisibility());

        // The list polls for newer conversations until a page asks it to pause.
        server.data.addMessage(conversation, "cyd", "Anyone?", null);
        waitFor(() -> ((MessageThread) threads.getItem(0)).getUnreadCount() == 2);
        LocalBroadcastManager.getInstance(tab).sendBroadcast(new Intent(ActivityFragment.PAUSE_POLLING_MSG));
        settle();
        server.data.addMessage(conversation, "ann", "Still there?", null);
        Thread.sleep(3500);
        settle();
        assertEquals("Anyone?", ((MessageThread) threads.getItem(0)).getLastMessage());
    }

    @Test
    public void aReplyShowsAfterThePollAndAnEmptyMessageIsNotSent() throws Exception {
        openAs("ann");
        Conversation conversation = new Conversation("msg-9", server.data.nextDate());
        conversation.participants.addAll(Arrays.asList("ann", "bob"));
        server.data.conversations.put(conversation.id, conversation);
        server.data.addMessage(conversation, "bob", "Hi Ann", null);
        showMessages();
        ListAdapter threads = list(tab.getFragmentManager().findFragmentById(R.id.tabContent), R.id.messagingList);
        click(threads.getView(0, null, null), R.id.contents);
        Fragment chat = page("messaging");
        ListAdapter messages = list(chat, R.id.messagesList);
        waitFor(() -> lists(messages, "Hi Ann"));
        assertEquals(0, (int) conversation.unread.get("ann"));

        server.data.addMessage(conversation, "bob", "Are you there?", null);
        waitFor(() -> lists(messages, "Are you there?"));
        EditText text = (EditText) chat.getView().findViewById(R.id.postMessageContent);
        text.setText("Yes");
        chat.getView().findViewById(R.id.postButton).performClick();
        waitFor(() -> conversation.messages.size() == 3);
        assertEquals("ann", conversation.messages.get(2).getString("u"));
        chat.getView().findViewById(R.id.postButton).performClick();
        settle();
        assertEquals(3, conversation.messages.size());

        // A new conversation needs two characters at least.
        tab.onBackPressed();
        settle();
        TabActivity.actionBarRightButton.performClick();
        settle();
        Fragment compose = page("new_message");
        pick((AutoCompleteTextView) compose.getView().findViewById(R.id.searchInput), "cyd");
        ((EditText) compose.getView().findViewById(R.id.postMessageContent)).setText("?");
        compose.getView().findViewById(R.id.postButton).performClick();
        settle();
        assertEquals("The comment is too short", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.data.conversations.size());
    }

    @Test
    public void detailsRenameMuteAddRemoveAndLeave() throws Exception {
        openAs("ann");
        Conversation conversation = new Conversation("msg-7", server.data.nextDate());
        conversation.participants.addAll(Arrays.asList("ann", "bob", "cyd"));
        server.data.conversations.put(conversation.id, conversation);
        server.data.addMessage(conversation, "bob", "Plans?", null);
        showMessages();
        Fragment activity = tab.getFragmentManager().findFragmentById(R.id.tabContent);
        ListAdapter threads = list(activity, R.id.messagingList);
        waitFor(() -> threads.getCount() == 1);
        click(threads.getView(0, null, null), R.id.contents);
        Fragment chat = page("messaging");
        ListAdapter messages = list(chat, R.id.messagesList);
        waitFor(() -> lists(messages, "Plans?"));
        settle();
        chat.getView().findViewById(R.id.infoBtn).performClick();
        settle();
        Fragment details = page("message_details");
        assertTrue(details instanceof MessageDetailsFragment);

        TextView name = (TextView) details.getView().findViewById(R.id.description);
        name.setText("Weekend");
        name.onEditorAction(EditorInfo.IME_ACTION_GO);
        ((Switch) details.getView().findViewById(R.id.notificationSwitch)).setChecked(false);
        waitFor(() -> conversation.name.equals("Weekend") && conversation.notificationsOff.contains("ann"));

        details.getView().findViewById(R.id.inviteLayout).performClick();
        pick((AutoCompleteTextView) details.getView().findViewById(R.id.searchInput), "dan");
        ListAdapter people = list(details, R.id.userList);
        waitFor(() -> conversation.participants.contains("dan") && people.getCount() == 4);
        assertEquals("dan", ((FeedUserItem) people.getItem(3)).getUserName());

        click(people.getView(2, null, null), R.id.delete_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !conversation.participants.contains("cyd") && people.getCount() == 3);

        tab.onBackPressed();
        tab.onBackPressed();
        settle();
        click(threads.getView(0, null, null), R.id.delete_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> threads.getCount() == 0);
        assertFalse(conversation.participants.contains("ann"));
        assertEquals(Arrays.asList("bob", "dan"), conversation.participants);
    }

    /** A local fyuse with its small thumbnail (of the given width), as processing leaves it. */
    private static String localFyuse(String id, int width) throws Exception {
        String dir = ProcessingTest.record(id);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, GlobalConstants.g_THUMBNAIL_SMALL))) {
            android.graphics.Bitmap.createBitmap(width, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return dir;
    }

    /**
     * A message's fyuse picker lists this phone's fyuses newest first, the uploaded ones marked; one
     * whose recording is damaged fails to process and is deleted when the person chooses so; a
     * processed one opens full screen, whose share button hands it back to the conversation, which
     * uploads it: the others get it as a fyuse message.
     */
    @Test
    public void theMessagePickerSendsAPhonesFyuseAndDeletesADamagedOne() throws Exception {
        StandInDevice.install();
        String uploaded = localFyuse("20261217_080000", 30);
        new java.io.File(uploaded, "uploaded.txt").createNewFile();
        String damaged = localFyuse("20261217_090000", 20);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(damaged, GlobalConstants.g_FYUSE_RAW))) {
            out.write(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        }
        ProcessingTest.record("20261217_100000");
        openAs("ann");
        ProcessingTest.processedFromTheCaptureTab(tab, "20261217_100000");

        find(R.id.tabActivity).performClick();
        settle();
        TabActivity.actionBarRightButton.performClick();
        settle();
        Fragment compose = page("new_message");
        pick((AutoCompleteTextView) compose.getView().findViewById(R.id.searchInput), "bob");
        compose.getView().findViewById(R.id.msgInclude).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        picker.findViewById(R.id.msgLocal).performClick();
        final android.widget.GridView grid = (android.widget.GridView) picker.findViewById(R.id.local_grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(20, ((GalleryLocalItem) grid.getAdapter().getItem(1)).getBitmap().getWidth());
        assertFalse(((GalleryLocalItem) grid.getAdapter().getItem(1)).isUploaded());
        assertTrue(((GalleryLocalItem) grid.getAdapter().getItem(2)).isUploaded());

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Fyuse is corrupted.".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // its files go (the processing's temp folder inside it stays, as the code says)
        assertFalse(new java.io.File(damaged, GlobalConstants.g_FYUSE_RAW).exists());
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent viewerIntent = shadowOf(tab).getNextStartedActivity();
        FullScreenActivity viewer = Robolectric.buildActivity(FullScreenActivity.class, viewerIntent).setup().get();
        viewer.findViewById(R.id.fullscreen_share).performClick();
        assertTrue(viewer.isFinishing());
        shadowOf(tab).receiveResult(viewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        waitLong(() -> conversationOf("ann", "bob") != null && conversationOf("ann", "bob").messages.size() == 1);
        assertTrue(conversationOf("ann", "bob").messages.get(0).has("s"));
        // the conversation now shows it and starts fetching it: that stops here, not in later tests
        FeedCellTest.pauseTheAgent();
    }

    /** Like waitFor, for an upload (about 60 s). */
    private void waitLong(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
