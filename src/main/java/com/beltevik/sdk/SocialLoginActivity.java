package com.beltevik.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.service.UserAccountService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in screens, opened by AppController.isLoggedElseDoLogin(): the start page
 * (StartupFragment) leads to log in (LoginFragment) or sign up (SignUpFragment). A log-in or
 * sign-up that the server accepts stores the user in AppController and closes these screens; a
 * refused one shows the server's reason and stays.
 */
public class SocialLoginActivity extends FragmentActivity {

    private static final String TAG = "SocialLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new StartupFragment()).commit();
        }
    }

    /**
     * The start page: its buttons open the log-in and sign-up pages.
     */
    public void initStartup(View view) {
        view.findViewById(R.id.startupLoginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(new LoginFragment(), "login");
            }
        });
        view.findViewById(R.id.startupSignupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(new SignUpFragment(), "signup");
            }
        });
    }

    /**
     * The log-in page: email and password, and the forgot-password link for the email typed.
     */
    public void initActivity(View view) {
        final EditText email = (EditText) view.findViewById(R.id.loginEmail);
        final EditText password = (EditText) view.findViewById(R.id.loginPassword);
        final TextView message = (TextView) view.findViewById(R.id.loginMessage);

        view.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.setText("");
                UserAccountService.logIn(email.getText().toString().trim(), password.getText().toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                signedIn(response, message);
                            }
                        }, errorListener(message));
            }
        });

        view.findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.setText("");
                UserAccountService.forgotPassword(email.getText().toString().trim(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (accepted(response, message)) {
                                    message.setText(R.string.login_reset_sent);
                                }
                            }
                        }, errorListener(message));
            }
        });
    }

    /**
     * The sign-up page: the email and username are validated, a sign-up key is asked for the
     * email, and the account is registered with that key.
     */
    public void signupSetup(View view) {
        final EditText email = (EditText) view.findViewById(R.id.signupEmail);
        final EditText password = (EditText) view.findViewById(R.id.signupPassword);
        final EditText name = (EditText) view.findViewById(R.id.signupName);
        final EditText username = (EditText) view.findViewById(R.id.signupUsername);
        final TextView message = (TextView) view.findViewById(R.id.signupMessage);

        view.findViewById(R.id.signupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.setText("");
                final String mail = email.getText().toString().trim();
                final String pass = password.getText().toString();
                final String user = username.getText().toString().trim();
                final Response.ErrorListener onError = errorListener(message);
                UserAccountService.validateEmailAndUsername(mail, pass, user, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!accepted(response, message)) {
                            return;
                        }
                        UserAccountService.registerAccountPhase1(mail, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (!accepted(response, message)) {
                                    return;
                                }
                                String key = parse(response).optString("key");
                                UserAccountService.registerAccount(mail, pass, name.getText().toString().trim(), user, key,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                signedIn(response, message);
                                            }
                                        }, onError);
                            }
                        }, onError);
                    }
                }, onError);
            }
        });
    }

    private void showPage(Fragment page, String tag) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page, tag)
                .addToBackStack(tag).commit();
    }

    /**
     * Stores the user of an accepted log-in or sign-up and closes the sign-in screens.
     */
    private void signedIn(String response, TextView message) {
        if (accepted(response, message) && AppController.getInstance().updateUsernameFromJSON(response)) {
            DLog.d(TAG, "signed in as " + AppController.getInstance().getUsernameFromPreferences());
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Whether the server accepted the call ("success" above 0); otherwise shows its reason.
     */
    private boolean accepted(String response, TextView message) {
        JSONObject reply = parse(response);
        if (reply.optInt("success") > 0) {
            return true;
        }
        message.setText(reply.optString("error", getString(R.string.m_NOT_AVAILABLE)));
        return false;
    }

    private Response.ErrorListener errorListener(final TextView message) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e(TAG, "request failed: " + error);
                message.setText(R.string.m_NO_INTERNET_CONNECTIVITY);
            }
        };
    }

    /**
     * The reply as JSON; a reply that is not JSON reads as an empty object.
     */
    private static JSONObject parse(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            DLog.e(TAG, "reply is not JSON: " + response);
            return new JSONObject();
        }
    }
}
