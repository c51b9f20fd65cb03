/*
 * Fragment that inflates the login layout and hands the view to its host activity to wire up. It
 * hides the Facebook login button when GlobalConstants.country is CHINA. The host must be a
 * SocialLoginActivity, because onAttach casts to it and onCreateView calls through the stored
 * reference.
 */
package com.beltevik.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.login.widget.LoginButton;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.GlobalConstants;

public class LoginFragment extends Fragment {
    View view;
    /**
     * Gates debug logging; while it is false, nothing is logged.
     */
    private boolean WOOF = false;
    SocialLoginActivity parent = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (WOOF) DLog.d("LoginFragment", "onCreateView called!");
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.activity_login_3, container, false);


        // parent is set in onAttach, which the fragment lifecycle runs before onCreateView; here
        // it is dereferenced without a null check.
        parent.initActivity(view);

        LoginButton FBloginBtn = (LoginButton) view.findViewById(R.id.fb_login_button);

        // Any country other than CHINA leaves the button as the layout defines it.
        switch (GlobalConstants.country) {
            case CHINA:
                FBloginBtn.setVisibility(View.GONE);
                break;
            default:
                break;
        }


        return view;
    }

    @Override
    public void onAttach(Activity act) {
        // The cast throws ClassCastException if the host is not a SocialLoginActivity.
        parent = (SocialLoginActivity) act;
        super.onAttach(act);
    }
}
