package com.beltevik.fyuse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevik.fyuse.device.StandInDevice;
import com.beltevik.fyuse.server.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.beltevik.fyuse.device.ShadowStandInSurfaceView;
import com.beltevik.fyuse.device.ShadowStandInVideoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host that runs the app from its launcher activity under Robolectric, with the server
 * stand-in. After each step it prints the screen, and a toast shown since; it reads commands from
 * standard input: tap &lt;id or text&gt;, type &lt;id&gt; &lt;text&gt;, scroll &lt;id&gt;, pull &lt;id&gt; (a pull
 * down on a refresh layout), enter &lt;id&gt; (the keyboard's action key on a field), back,
 * wait &lt;ms&gt;, screen, quit, and
 * seed &lt;username&gt; &lt;description&gt; (a fyuse of that user in the server stand-in's memory),
 * user &lt;username&gt; [&lt;name&gt;] (another person's account on the server stand-in),
 * as &lt;username&gt; follow &lt;username&gt; (that person follows a user, from their own phone),
 * pick &lt;id&gt; &lt;text&gt; (picks a suggestion of an auto-complete field),
 * venue &lt;lat&gt;,&lt;lng&gt; &lt;name&gt; (a place the server stand-in's venue search finds).
 * Run by ./launch; it is not a test (surefire runs *Test classes only).
 */
@RunWith(RobolectricTestRunner.class)
// The camera preview's surface stand-in, and VideoView's on it (a VideoView is a SurfaceView);
// kept off the other tests, which use Robolectric's VideoView shadow.
@Config(shadows = {ShadowStandInSurfaceView.class, ShadowStandInVideoView.class})
// Native graphics, so that decoded pictures have real pixels (the filters draw the thumbnail).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The intent each activity of the stack was started with. */
    private final List<Intent> intents = new ArrayList<>();
    private long elapsed = 0;
    private StubServer server;
    /** The latest toast printed: a toast is printed once, on the screen after it shows. */
    private Toast shownToast;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        server = StubServer.start();
        StandInDevice.install();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(intent);
        settle(100);
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "seed":
                        server.data.addFyuse(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "screen":
                        break;
                    case "user":
                        addUser(words[1], words.length > 2 ? words[2] : words[1]);
                        break;
                    case "as":
                        actAs(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "wait":
                        settle(Long.parseLong(words[1]));
                        break;
                    case "back":
                        top().onBackPressed();
                        settle(100);
                        break;
                    case "tap":
                        tap(line.substring(4).trim());
                        settle(100);
                        break;
                    case "scroll":
                        scroll(find(words[1]));
                        settle(100);
                        break;
                    case "pull":
                        pull((android.support.v4.widget.SwipeRefreshLayout) find(words[1]));
                        settle(100);
                        break;
                    case "enter":
                        enter((TextView) find(words[1]));
                        settle(100);
                        break;
                    case "type":
                        View field = find(words[1]);
                        ((EditText) field).setText(words.length > 2 ? words[2] : "");
                        settle(100);
                        break;
                    case "pick":
                        pick((android.widget.AutoCompleteTextView) find(words[1]), words.length > 2 ? words[2] : "");
                        settle(100);
                        break;
                    case "venue":
                        String[] at = words[1].split(",");
                        server.data.addVenue(words[2], Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                        break;
                    default:
                        System.out.println("unknown command: " + words[0]);
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            screen();
        }
    }

    /**
     * An account of another person on the server stand-in, as they would have made it from their
     * own phone: someone to follow or to write to.
     */
    private void addUser(String username, String display) throws Exception {
        server.data.accounts.put(username + "@users.example", new org.json.JSONObject()
                .put("email", username + "@users.example").put("password", username)
                .put("username", username).put("display", display).put("thumb", ""));
    }

    /**
     * Another person acts from their own phone, through the server stand-in's own route:
     * "follow <username>" follows that user (or unfollows), as the follow button does.
     */
    private void actAs(String username, String action) throws Exception {
        String[] words = action.split("\\s+");
        if (!words[0].equals("follow") || words.length < 2 || server.data.accountOf(username) == null) {
            System.out.println("usage: as <username of an account> follow <username>");
            return;
        }
        String token = "launch-" + username;
        server.data.sessions.put(token, server.data.accountOf(username).getString("email"));
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(
                GlobalConstants.BASE_API_URL_1_1 + "user/subscriptionforeign?access_token=" + token).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("user=" + java.net.URLEncoder.encode(words[1], "UTF-8")).getBytes("UTF-8"));
        System.out.println(new String(post.getInputStream().readAllBytes(), "UTF-8"));
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("START " + cls.getSimpleName() + " at " + elapsed + " ms");
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        intents.add(intent);
    }

    /** Lets time pass, runs what the main looper has, and follows the activities that start or finish. */
    private void settle(long millis) throws Exception {
        long step = 50;
        for (long t = 0; t < millis; t += step) {
            Thread.sleep(step / 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            elapsed += step;
            follow();
        }
    }

    private void follow() throws Exception {
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next != null && next.getComponent() != null) {
            ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
            previous.pause();
            start(next);
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                intents.remove(stack.indexOf(previous));
                stack.remove(previous);
            }
        }
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            Intent started = intents.remove(intents.size() - 1);
            System.out.println("FINISH " + done.get().getClass().getSimpleName());
            done.pause().stop().destroy();
            try {
                // its result goes back to the activity that started it for one
                shadowOf(top()).receiveResult(started, shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException notForResult) {
            }
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.addAll(popups());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The pop-up windows showing (a drop-down list, a menu), the latest first. */
    private List<View> popups() {
        List<View> popups = new ArrayList<>();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (Object view : (List<?>) views.get(global)) {
                if (view.getClass().getName().endsWith("PopupDecorView") && ((View) view).isShown()) {
                    popups.add(0, (View) view);
                }
            }
        } catch (ReflectiveOperationException e) {
            System.out.println("no pop-up windows: " + e);
        }
        return popups;
    }

    private View find(String key) {
        for (View root : roots()) {
            View found = find(root, key);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no visible view " + key);
    }

    /** The view with that id or text in a view, looked for down from a shown one. */
    private View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view))
                || (view instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) view).getText())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(String key) {
        View view = find(key);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /**
     * Picks the suggestion whose shown row holds that text in an auto-complete field's list, as a
     * tap on it in its drop-down would: the field puts the suggestion in place of what was typed,
     * then tells its listener (the host's windows are not shown, so the drop-down itself does not
     * open).
     */
    private void pick(android.widget.AutoCompleteTextView field, String text) throws Exception {
        android.widget.ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, (ViewGroup) field.getParent());
            if (find(row, text) instanceof TextView) {
                java.lang.reflect.Method convert = android.widget.AutoCompleteTextView.class
                        .getDeclaredMethod("convertSelectionToString", Object.class);
                java.lang.reflect.Method replace = android.widget.AutoCompleteTextView.class
                        .getDeclaredMethod("replaceText", CharSequence.class);
                convert.setAccessible(true);
                replace.setAccessible(true);
                replace.invoke(field, convert.invoke(field, adapter.getItem(i)));
                if (field.getOnItemClickListener() != null) {
                    field.getOnItemClickListener().onItemClick(null, row, i, adapter.getItemId(i));
                }
                return;
            }
        }
        throw new IllegalArgumentException("no suggestion " + text);
    }

    /** The keyboard's action key on a field: its action label's id, else the action of its options. */
    private void enter(TextView field) {
        field.onEditorAction(field.getImeActionId() != 0 ? field.getImeActionId()
                : field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
    }

    /**
     * A pull down on a refresh layout, let go past its mark: it shows its spinner and tells its
     * listener (which the layout does at the end of its animation, which the host does not run).
     */
    private void pull(android.support.v4.widget.SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Scrolls a list or a scrolling view down by what it shows. */
    private void scroll(View view) {
        if (view instanceof AbsListView) {
            ((AbsListView) view).scrollListBy(view.getHeight());
        } else {
            view.scrollBy(0, view.getHeight());
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() < 0x01000000) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void screen() {
        Activity activity = top();
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + " at " + elapsed + " ms");
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            if (toast.getView() != null) {
                System.out.println("  TOAST");
                print(toast.getView(), "    ");
            } else {
                System.out.println("  TOAST \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
        }
        StringBuilder fragments = new StringBuilder();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.isVisible()) {
                fragments.append(' ').append(f.getClass().getSimpleName());
            }
        }
        if (activity instanceof android.support.v4.app.FragmentActivity) {
            for (android.support.v4.app.Fragment f
                    : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    fragments.append(' ').append(f.getClass().getSimpleName());
                }
            }
        }
        if (fragments.length() > 0) {
            System.out.println("  fragments:" + fragments);
        }
        for (View root : roots()) {
            print(root, "  ");
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : null;
        boolean shown = id != null || (text != null && !text.isEmpty()) || view instanceof android.opengl.GLSurfaceView;
        if (shown) {
            System.out.println(indent + view.getClass().getSimpleName()
                    + (id != null ? " #" + id : "") + (text != null && !text.isEmpty() ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), shown ? indent + "  " : indent);
            }
        }
    }
}
