/*
 * Adapter for the tutorial list. Rows alternate between a left and a right layout by position
 * parity. Each row shows the item's display name and a round thumbnail found by drawable name.
 * Tapping a row checks connectivity: with no network it shows a self-dismissing message, otherwise
 * it plays the item's video and records an analytics event. The items list belongs to the caller
 * and is read live on every call.
 */
package com.beltevik.fyuse.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltevik.fyuse.CountlyEvents;
import com.beltevik.fyuse.DLog;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.VideoPlayer.VideoPlayer;
import com.beltevik.fyuse.feed.FeedProfileImageView;
import com.beltevik.fyuse.helpers.ViewHolder;
import com.beltevik.fyuse.log.LogIndicatorType;

import java.util.List;

public class TutorialListAdapter extends BaseAdapter {
  /**
   * This is the caller's list, not a copy, so getCount and getView always see its current
   * contents.
   */
  private List<TutorialItem> commentItems;
  private Activity           context;

  public TutorialListAdapter( Activity context, List<TutorialItem> commentItems ) {
    this.commentItems = commentItems;
    this.context = context;
  }

  /**
   * Must match the number of values getItemViewType can return, so that recycled views are handed
   * back only for rows of the same layout.
   */
  private static final int MAX_TYPES = 2;
  private LayoutInflater inflater;

  @Override
  public int getViewTypeCount() {
    return MAX_TYPES;
  }

  @Override
  public int getItemViewType( int position ) {
    // Even positions give type 0 (left layout) and odd positions give type 1 (right layout). For
    // example, position 3 maps to 3 % 2 = 1, the right layout.
    return position % MAX_TYPES;
  }

  @Override
  public int getCount() {
    return commentItems.size();
  }

  @Override
  public Object getItem( int location ) {
    return commentItems.get( location );
  }

  @Override
  public long getItemId( int position ) {
    return position;
  }

  @Override
  public View getView( int position, View v, ViewGroup parent ) {

    // The inflater is fetched once from the activity and cached for later rows.
    if ( inflater == null ) {
      inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }
    // A recycled view is reused as is. Because view types are declared, it already has the layout
    // for this position's type.
    if ( v == null ) {
      if ( getItemViewType( position ) == 0 ) {
        v = inflater.inflate( R.layout.tutorial_item_layout_left, null );
      }
      else {
        v = inflater.inflate( R.layout.tutorial_item_layout_right, null );
      }
    }

    // This local shadows the activity field and is used only for the resource lookup. The click
    // handler uses the activity through ctx.
    final Context context = parent.getContext();

    final TutorialItem item = commentItems.get( position );

    TextView comment_name = (TextView) ViewHolder.get( v, R.id.name );
    FeedProfileImageView profilePic = (FeedProfileImageView) ViewHolder.get( v, R.id.profilePic );

    // userThumbURL is treated as a drawable name, such as 'tutorial_v2_selfie'. getIdentifier
    // returns 0 when no drawable has that name.
    int drawableResourceId = context.getResources().getIdentifier( item.userThumbURL, "drawable",
                                                                   context.getPackageName() );

    profilePic.setImageRoundFromResource( drawableResourceId );

    final Activity ctx = this.context;
    final String videoPath = item.videoURL;

    RelativeLayout activityCell = (RelativeLayout) ViewHolder.get( v, R.id.activityCell );

    // The listener is replaced on every bind, so a recycled row plays the video of the item it now
    // shows.
    activityCell.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        // With no network, the message stays for 3000 ms and the method returns before starting
        // the player or logging the event.
        if ( !isNetworkAvailable() ) {
          String networkConnectivityError = ctx.getResources().getString(
              R.string.m_NO_INTERNET_CONNECTIVITY );
          toast( networkConnectivityError, 3000 );
          return;
        }

        VideoPlayer vp = new VideoPlayer( ctx, videoPath, true );
        vp.startPlayer();

        DLog.d( "AppEvent", LogIndicatorType.FY_TUTORIAL_VIDEO_NAMED_.getMessage() + item.name );
        CountlyEvents.registerTutorialVideoNamed( item.name );
      }
    } );
    comment_name.setText( item.displayName );
    return v;
  }

  /**
   * Shows a dialog with an empty title and the given text. It is dismissed after duration
   * milliseconds through a Handler on the calling thread's looper, which is the UI thread when
   * called from a click.
   */
  private void toast( String text, int duration ) {

    AlertDialog.Builder dialog = new AlertDialog.Builder( context );

    dialog.setTitle( "" );
    dialog.setMessage( text );
    final AlertDialog alertDialog = dialog.create();
    alertDialog.show();

    Handler handler = new Handler();

    final Runnable r = new Runnable() {
      @Override
      public void run() {
        alertDialog.dismiss();
      }
    };

    handler.postDelayed( r, duration );
  }

  /**
   * Function to check for network connectivity
   *
   * @return true/false depending on network availability
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // Reports false both when there is no active network and when the active one is not connected.
    return ( networkInfo != null && networkInfo.isConnected() );
  }
}
