package com.beltevik.fyuse.user;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;

/**
 * Last step of account deletion: tells the user that the request was received.
 */
public class DeleteAccoutSuccessfulFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.delete_account_successful_layout, container, false);
    }

    @Override
    public void onResume() {
        TabActivity.setActionBarTitle("Delete My Account");
        super.onResume();
    }
}
