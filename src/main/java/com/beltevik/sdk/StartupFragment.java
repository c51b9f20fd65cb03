/*
 * Fragment that inflates the startup layout and passes the view to its host SocialLoginActivity's
 * initStartup. The host reference is captured in onAttach, before onCreateView uses it.
 */
package com.beltevik.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.fyuse.DLog;

public class StartupFragment extends Fragment {
    View view;
    private boolean WOOF = false;
    SocialLoginActivity parent = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (WOOF) DLog.d("StartupFragment", "onCreateView called!");
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.startup_view, container, false);
        // parent is set by onAttach; it is used without a null check.
        parent.initStartup(view);

        return view;
    }

    @Override
    public void onAttach(Activity act) {
        parent = (SocialLoginActivity) act;
        super.onAttach(act);
    }
}
