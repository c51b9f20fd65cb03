package com.beltevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.service.UserAccountService;
import com.beltevik.fyuse.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    /** The sign-in screen as AppController.isLoggedElseDoLogin() opens it. */
    private SocialLoginActivity openSignIn() {
        assertFalse(AppController.getInstance().isLoggedElseDoLogin());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SocialLoginActivity.class.getName(), intent.getComponent().getClassName());
        SocialLoginActivity activity = Robolectric.buildActivity(SocialLoginActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(SocialLoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void tap(SocialLoginActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Idles the main looper until the server's replies have arrived and the condition holds. */
    private void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private SocialLoginActivity signUp(String email, String username) throws Exception {
        SocialLoginActivity activity = openSignIn();
        tap(activity, R.id.startupSignupButton);
        type(activity, R.id.signupEmail, email);
        type(activity, R.id.signupPassword, "secret1");
        type(activity, R.id.signupName, "Ann Lee");
        type(activity, R.id.signupUsername, username);
        tap(activity, R.id.signupButton);
        final TextView message = (TextView) activity.findViewById(R.id.signupMessage);
        waitFor(() -> activity.isFinishing() || message.length() > 0);
        return activity;
    }

    private SocialLoginActivity logIn(String email, String password) throws Exception {
        SocialLoginActivity activity = openSignIn();
        tap(activity, R.id.startupLoginButton);
        type(activity, R.id.loginEmail, email);
        type(activity, R.id.loginPassword, password);
        tap(activity, R.id.loginButton);
        final TextView message = (TextView) activity.findViewById(R.id.loginMessage);
        waitFor(() -> activity.isFinishing() || message.length() > 0);
        return activity;
    }

    /** Signs up and out again, as settings' log-out button does (AppController.logout, logOutServer). */
    private void signUpAndLogOut() throws Exception {
        signUp("ann@example.com", "ann");
        final String token = AppController.getToken();
        final String[] reply = new String[1];
        AppController.getInstance().logout();
        UserAccountService.logOutServer(token, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }
        }, null);
        waitFor(() -> reply[0] != null);
        assertTrue(reply[0].contains("\"success\":1"));
        assertTrue(server.data.sessions.isEmpty());
        assertFalse(AppController.isLogged());
        assertNull(AppController.getMe().getToken());
    }

    @Test
    public void newUserSignsUpAndIsSignedIn() throws Exception {
        SocialLoginActivity activity = signUp("Ann@example.com", "ann");
        assertTrue(activity.isFinishing());
        assertTrue(AppController.isLogged());
        assertEquals("ann", AppController.getMe().getUsername());
        assertEquals("Ann Lee", AppController.getMe().getName());
        assertEquals("ann@example.com", AppController.getInstance().getEmailFromPreferences());
        assertEquals(server.data.sessions.keySet().iterator().next(), AppController.getToken());
        // Signed in, the check opens nothing.
        assertTrue(AppController.getInstance().isLoggedElseDoLogin());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void takenUsernameIsRefusedWithTheServersReason() throws Exception {
        signUpAndLogOut();
        SocialLoginActivity activity = signUp("bob@example.com", "ANN");
        assertFalse(activity.isFinishing());
        assertEquals("That username is taken", ((TextView) activity.findViewById(R.id.signupMessage)).getText().toString());
        assertFalse(AppController.isLogged());
        assertEquals(1, server.data.accounts.size());
    }

    @Test
    public void userLogsOutThenLogsInAgain() throws Exception {
        signUpAndLogOut();
        SocialLoginActivity activity = logIn("ann@example.com", "secret1");
        assertTrue(activity.isFinishing());
        assertEquals("ann", AppController.getMe().getUsername());
        assertEquals(1, server.data.sessions.size());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheUserStaysSignedOut() throws Exception {
        signUpAndLogOut();
        SocialLoginActivity activity = logIn("ann@example.com", "wrong");
        assertFalse(activity.isFinishing());
        assertEquals("Wrong email or password", ((TextView) activity.findViewById(R.id.loginMessage)).getText().toString());
        assertFalse(AppController.isLogged());
    }

    @Test
    public void forgotPasswordSendsTheMailForAKnownEmailOnly() throws Exception {
        signUpAndLogOut();
        SocialLoginActivity activity = openSignIn();
        tap(activity, R.id.startupLoginButton);
        final TextView message = (TextView) activity.findViewById(R.id.loginMessage);

        type(activity, R.id.loginEmail, "nobody@example.com");
        tap(activity, R.id.forgotPassword);
        waitFor(() -> message.length() > 0);
        assertEquals("No account with that email", message.getText().toString());

        type(activity, R.id.loginEmail, "ann@example.com");
        tap(activity, R.id.forgotPassword);
        waitFor(() -> message.getText().toString().equals(activity.getString(R.string.login_reset_sent)));
        assertEquals(activity.getString(R.string.login_reset_sent), message.getText().toString());
        assertEquals("[ann@example.com]", server.data.passwordResetMails.toString());
    }
}
