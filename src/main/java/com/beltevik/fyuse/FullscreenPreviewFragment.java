/*
 * Fragment whose layout depends on the host FullScreenActivity's action type, and which hands the
 * inflated view back to that activity in onStart for setup. onAttach stores the host before
 * onCreateView reads it, so the host must be a FullScreenActivity.
 */
package com.beltevik.fyuse;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FullscreenPreviewFragment extends Fragment {

    FullScreenActivity parent;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        long s = System.currentTimeMillis();
        // VIEW, EDIT and SHARE each get their own layout; any other value uses the EDIT layout.
        switch (parent.actionType) {
            case VIEW:
                view = inflater.inflate(R.layout.fullscreen_viewer_justview, container, false);
                break;
            case EDIT:
                view = inflater.inflate(R.layout.fullscreen_viewer, container, false);
                break;
            case SHARE:
                view = inflater.inflate(R.layout.fullscreen_viewer_share, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.fullscreen_viewer, container, false);
                break;
        }
        // Logs how many milliseconds inflation took for this action type.
        Log.d("FullscreenPreviewFragme", "inflating " + parent.actionType + " took: " + (System.currentTimeMillis() - s));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (parent != null && view != null) {
            // Runs on every start, so initActivity is called again each time the fragment returns
            // to the started state.
            parent.initActivity(view);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        parent = (FullScreenActivity) activity;
        super.onAttach(activity);
    }


}
