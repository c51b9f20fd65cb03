/*
 * Shows one carousel page with a CarouselEntry's thumbnail and title, where the title is first
 * looked up as a string resource name. A tap switches on the entry's type and casts target to the
 * matching object. Fyuse, user and category entries open screens through
 * TabActivity.segueWithArgs. Web entries open the settings web view, and tutorial entries push a
 * TutorialFragment. YouTube entries open the video id in the YouTube app or the browser. Tag and
 * location entries navigate nowhere.
 */
package com.beltevik.fyuse.explore;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.fyuse.ComponentUtils;
import com.beltevik.fyuse.CountlyEvents;
import com.beltevik.fyuse.GalleryItem;
import com.beltevik.fyuse.LatoTextView;
import com.beltevik.fyuse.R;
import com.beltevik.fyuse.TabActivity;
import com.beltevik.fyuse.data.FyuseEntry;
import com.beltevik.fyuse.data.Location;
import com.beltevik.fyuse.data.UserCategory;
import com.beltevik.fyuse.data.YoutubeEntry;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.helpers.ViewHolder;
import com.beltevik.fyuse.tutorial.TutorialFragment;

/**
 * Lint's ValidFragment check is suppressed because of the argument constructor. When the system
 * recreates the fragment through the empty constructor, item is null, and the null checks below
 * leave the page blank and inert.
 */
@SuppressLint("ValidFragment") public class HeaderFragment extends Fragment
{
  private View fragmentView;
  private static final String TAG = "HeaderFragment";
  private CarouselEntry item;

  public HeaderFragment(){}

  public HeaderFragment(CarouselEntry item){
    this.item = item;
  }

  /**
   * Returns the app string whose resource name equals aString, or aString itself when
   * getIdentifier finds none and returns 0. So a title can be either a resource key or literal
   * text.
   */
  private String getStringResourceByName(String aString) {
    String packageName = getActivity().getPackageName();
    int resId = getResources().getIdentifier(aString, "string", packageName);
    if (resId == 0) {
      return aString;
    } else {
      return (String) getResources().getText(resId);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    fragmentView = inflater.inflate(R.layout.explore_header_item, container, false);
    final LatoTextView title = (LatoTextView) ViewHolder.get(fragmentView, R.id.title);
    final VolleyImageView thumb = (VolleyImageView) ViewHolder.get(fragmentView, R.id.thumb);

    if(item!=null&&item.thumb!=null){
      thumb.setImageUrl(item.thumb);
    }
    // The comparison is against the raw title, so a resource key is always resolved again. Its
    // translated text never equals the key.
    if(item!=null&&!title.getText().equals(item.title)) {
      title.setText(getStringResourceByName(item.title));
    }
    // Captured once here; the hosting activity must be a TabActivity for the segues below.
    final TabActivity activity = (TabActivity)getActivity();
    fragmentView.setOnClickListener(new android.view.View.OnClickListener(){
      public void onClick(View v) {
        if (item == null) {
          return;
        }
        Log.d(TAG, "onClick" + item.type);
        switch(item.type){
          case CarouselFyuse:
            FyuseEntry fyuseEntry = (FyuseEntry)item.target;
            if(fyuseEntry != null) {
              Bundle data = new Bundle();
              data.putString("type", "id");
              data.putString("id", fyuseEntry.uid);
              // Appending the current time in milliseconds gives each tap a distinct tag, e.g.
              // 'abc_' followed by the millisecond count.
              activity.segueWithArgs(data, fyuseEntry.uid + "_" + System.currentTimeMillis());
            }
            break;
          case CarouselUser:
            String username = (String)item.target;
            if(username != null){
              Bundle data = new Bundle();
              data.putString("type", "username");
              data.putString("username", username);
              data.putString("display", username);
              // The same username is sent as both the lookup key and the displayed name.
              activity.segueWithArgs(data, ""+username);
            }
            break;
          case CarouselCategory:
            UserCategory userCategory = (UserCategory)item.target;
            if(userCategory != null) {
              Bundle data = new Bundle();
              data.putString("type", "gallery");
              data.putString("uid", userCategory.uid);
              GalleryItem galleryItem = new GalleryItem();
              galleryItem.setUid(userCategory.uid);
              galleryItem.setCategoryPublic(true);
              TabActivity.setActiveGalleryItem(galleryItem);
              // The segue tag is the carousel entry's uid, while the Bundle carries the category's
              // uid.
              activity.segueWithArgs(data, item.uid);
            }
            break;
          case CarouselTag:
            String tag = (String)item.target;
            break;
          case CarouselWeb:
            String url = (String)item.target;
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("title", item.title);
            // The entry's title is reused as the web view's title.
            activity.segueToSettingsWebView(args);
            break;
          case CarouselLocation:
            Location location = (Location)item.target;
            break;
          case CarouselTutorial:
            segueToTutorialsView();
            break;
          case CarouselYoutube:
            YoutubeEntry youtubeEntry = (YoutubeEntry) item.target;
            // The last path segment is taken as the video id, e.g. '.../embed/xyz' gives 'xyz'.
            // Only a URL made solely of slashes splits into zero parts and is ignored.
            String[] parts = youtubeEntry.url.split("/");
            int length = parts.length;
            if(length > 0){
              // Prefer the YouTube app, fall back to the browser
              try{
                // This throws ActivityNotFoundException when no app handles the vnd.youtube
                // scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+parts[length-1]));
                startActivity(intent);
              }
              catch (ActivityNotFoundException e){
                // The browser route uses the standard watch?v= address with the same id.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+parts[length-1]));
                startActivity(intent);
              }
            }
            break;
          default:
            // Also reached for DEFAULT entries, which carry no target to open.
            Log.w(TAG, "onClick Unknown type. Unimplemented!");
            break;
        }
      }
    });
    return fragmentView;
  }

  /**
   * Logs a help-navigation event, then pushes a platform TutorialFragment under the tag
   * 'tutorials' through ComponentUtils. The platform fragment is used even though this page is a
   * support fragment.
   */
  private void segueToTutorialsView(){
    CountlyEvents.registerSettingsHelpSegue();
    android.app.Fragment newFragment = new TutorialFragment();
    ComponentUtils.transactionToFragment(newFragment, getActivity(), "tutorials");
  }
}
