/*
 * Shows the tutorial video list in a ChannelsGridView. The list is filled from TutorialUtils
 * through a TutorialListAdapter, and a contact-us link opens an email. The fragment and the
 * adapter share one items list, so populateList only needs to change that list and notify the
 * adapter. On each resume the tab activity's title is set to the upper-cased tutorials string.
 */
package com.beltevik.fyuse.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.explore.ChannelsGridView;
import com.beltevik.fyuse.helpers.UIHelper;
import com.beltevik.fyuse.helpers.ViewHolder;
import com.beltevik.fyuse.util.EmailUtils;

import java.util.ArrayList;
import java.util.List;

public class TutorialFragment extends Fragment {

  private ChannelsGridView theListView;
  private List<TutorialItem> items;
  private TutorialListAdapter adapter;

  public TutorialFragment() { }

  @Override
  public View onCreateView( final LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState ) {
    View v = inflater.inflate( R.layout.tutorial_layout, container, false );
    theListView = (ChannelsGridView) v.findViewById( R.id.activityList );
    items = new ArrayList<>();
    // The adapter keeps this same list instance, so later changes to items show after
    // notifyDataSetChanged.
    adapter = new TutorialListAdapter( getActivity(), items );
    theListView.setAdapter( adapter );

    View bottomInputLayout = v.findViewById( R.id.bottom );
    if ( UIHelper.hasNavBar( getActivity() ) ) {
      int navBarHeight = UIHelper.getNavBarHeight( getActivity() );
      // When a navigation bar is present, the bottom layout gets bottom padding of twice its
      // height. With a 48 px bar, that is 96 px.
      bottomInputLayout.setPadding( 0, 0, 0, navBarHeight * 2 );
    }

    TextView contactUsTextView = (TextView) ViewHolder.get( v, R.id.contactUs );

    contactUsTextView.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        // A failure to start the email is logged and swallowed, so tapping the link cannot crash
        // the fragment.
        try {
          EmailUtils.sendContactUsEmail( getActivity() );
        } catch ( Exception e ) {
          Log.e( TutorialFragment.class.getSimpleName(), "Send email error " + e.toString() );
        }
      }
    } );

    populateList();
    return v;
  }

  @Override
  public void onResume() {
    TabActivity.setActionBarTitle( getResources().getString( R.string.m_TUTORIALS ).toUpperCase() );
    super.onResume();
  }

  /**
   * This relies on onCreateView having set theListView, items and adapter. The list is cleared and
   * notified before being refilled, so old entries are never merged with the new ones.
   */
  private void populateList() {
    theListView.invalidateViews();
    items.clear();
    adapter.notifyDataSetChanged();
    items.addAll( TutorialUtils.buildTutorialItems( getResources() ) );
    adapter.notifyDataSetChanged();
  }

}
