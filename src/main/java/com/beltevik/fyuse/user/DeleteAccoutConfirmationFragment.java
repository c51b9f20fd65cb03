/*
 * Shows the second, confirming step of account deletion. Continue replaces it with
 * DeleteAccoutSuccessfulFragment through ComponentUtils, and Cancel goes back through the
 * activity. Like the first step, it sets the same action bar title on every resume.
 */
package com.beltevik.fyuse.user;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;

public class DeleteAccoutConfirmationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.delete_account_confirmation_layout, container, false);
        TextView continueBtn = (TextView) v.findViewById(R.id.continueBtn);
        TextView cancelSwitch = (TextView) v.findViewById(R.id.cancelBtn);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving on to the success screen is the only thing Continue does in this class.
                Fragment newFragment = new DeleteAccoutSuccessfulFragment();
                ComponentUtils.transactionToFragment(newFragment, getActivity(), "deleteAccountSuccessful");
            }
        });

        cancelSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check skips the back action when the fragment is no longer attached to an
                // activity.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // Resetting the title here keeps it right after the user comes back from the success
        // screen.
        TabActivity.setActionBarTitle("Delete My Account");
        super.onResume();
    }
}
