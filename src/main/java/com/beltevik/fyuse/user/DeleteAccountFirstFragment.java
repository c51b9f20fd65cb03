/*
 * Runs the first step of account deletion: a screen with a multi-select list of ImproveChoice
 * values and a free-text field that is shown only while the last choice is checked. Continue logs
 * the checked choices and any visible description, then moves to DeleteAccoutConfirmationFragment
 * through ComponentUtils. Cancel goes back through the activity. The action bar title is set each
 * time the fragment resumes.
 */
package com.beltevik.fyuse.user;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.feed.ListView;

public class DeleteAccountFirstFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.delete_account_layout, container, false);
        final EditText description = (EditText) v.findViewById(R.id.description);
        final ListView listView = (ListView) v.findViewById(R.id.choices);
        // The list shows the enum constants in declaration order, so a list position is also an
        // index into this array, and the checked-position lookup below relies on that.
        final ImproveChoice[] choices = ImproveChoice.values();
        ArrayAdapter<ImproveChoice> adapter = new ArrayAdapter<ImproveChoice>(getActivity(),
                R.layout.delete_account_improve_item, choices);
        // Multiple-choice mode makes the list keep a checked state for each position, which
        // getCheckedItemPositions reads back on Continue.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast needs each row from delete_account_improve_item to be a
                // CheckedTextView; any other row view would throw ClassCastException here.
                CheckedTextView cv = (CheckedTextView) view;
                // The last choice reveals a free-text description field.
                if (position == choices.length - 1) {
                    // Unchecking the last choice hides the field again, and GONE frees its space
                    // in the layout; text already typed stays in the EditText.
                    description.setVisibility(cv.isChecked() ? View.VISIBLE : View.GONE);
                }
            }
        });

        TextView continueBtn = (TextView) v.findViewById(R.id.continueBtn);
        TextView cancelSwitch = (TextView) v.findViewById(R.id.cancelBtn);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array can hold positions that were checked and later unchecked, with the
                // value false, so each entry's value is tested before its key is used as a
                // position.
                SparseBooleanArray positions = listView.getCheckedItemPositions();
                if (positions != null) {
                    for (int i = 0; i < positions.size(); i++) {
                        if (positions.valueAt(i)) {
                            ImproveChoice choice = choices[positions.keyAt(i)];
                            Log.d("DeleteAccount", "improve " + choice);
                        }
                    }
                }
                // Visibility stands in for "last choice is checked", so a description is only
                // logged while the field is shown.
                if (description.getVisibility() == View.VISIBLE) {
                    Log.d("DeleteAccount", "description " + description.getText().toString());
                }

                Fragment newFragment = new DeleteAccoutConfirmationFragment();
                ComponentUtils.transactionToFragment(newFragment, getActivity(), "deleteAccountConfirmation");
            }
        });

        cancelSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once the fragment is detached, so a late click does nothing.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so it comes back when the user returns here from a
        // later step.
        TabActivity.setActionBarTitle("Delete My Account");
        super.onResume();
    }
}
