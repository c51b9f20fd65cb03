/*
 * Builds the fixed, ordered list of thirteen tutorial entries shown by the tutorial fragment. Each
 * entry gets a localized display name from resources, a thumbnail given as a drawable name, a
 * video URL, and a fixed English name for logging and analytics. List order sets the row layouts:
 * even indices use the left layout and odd indices the right, so Selfie is on the left and
 * Panorama on the right.
 */
package com.beltevik.fyuse.tutorial;

import android.content.res.Resources;

import com.beltevik.fyuse.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialUtils {

  public static List<TutorialItem> buildTutorialItems( Resources resources ) {
    // A new list is built on every call. The fragment copies its elements into its own list with
    // addAll.
    List<TutorialItem> items = new ArrayList<TutorialItem>();

    TutorialItem item = new TutorialItem();
    item.displayName = resources.getString( R.string.m_SELFIE );
    // This string must equal a drawable resource name; otherwise the adapter resolves it to id 0.
    item.userThumbURL = "tutorial_v2_selfie";
    // The URL is handed unchanged to VideoPlayer when the row is tapped.
    item.videoURL = "http://media.service.example/info/tutorial_selfie.mp4";
    // name is not localized. It is appended to the debug log message and sent to CountlyEvents.
    item.name = "Selfie";
    items.add( item );

    TutorialItem item1 = new TutorialItem();
    item1.displayName = resources.getString( R.string.m_PANORAMA );
    item1.userThumbURL = "tutorial_v2_panorama";
    // Video file names do not always follow the entry name; this one carries a '_2' suffix, so
    // each URL must be kept in step with the server separately.
    item1.videoURL = "http://media.service.example/info/tutorial_panorama_2.mp4";
    item1.name = "Panorama";
    items.add( item1 );

    TutorialItem item2 = new TutorialItem();
    item2.displayName = resources.getString( R.string.m_PORTRAIT );
    item2.userThumbURL = "tutorial_v2_portrait";
    item2.videoURL = "http://media.service.example/info/tutorial_portrait.mp4";
    item2.name = "Portrait";
    items.add( item2 );

    TutorialItem item3 = new TutorialItem();
    item3.displayName = resources.getString( R.string.m_FOOD );
    item3.userThumbURL = "tutorial_v2_food";
    // The Food entry plays the restaurant video, another case where the file name differs from the
    // entry name.
    item3.videoURL = "http://media.service.example/info/tutorial_restaurant.mp4";
    item3.name = "Food";
    items.add( item3 );

    TutorialItem item4 = new TutorialItem();
    item4.displayName = resources.getString( R.string.m_PETS );
    // The thumbnail names differ from the entry names as well; Pets uses the dog drawable.
    item4.userThumbURL = "tutorial_v2_dog";
    item4.videoURL = "http://media.service.example/info/tutorial_dog.mp4";
    item4.name = "Pets";
    items.add( item4 );

    TutorialItem item5 = new TutorialItem();
    item5.displayName = resources.getString( R.string.m_FASHION );
    item5.userThumbURL = "tutorial_v2_fashion";
    item5.videoURL = "http://media.service.example/info/tutorial_fashion.mp4";
    item5.name = "Fashion";
    items.add( item5 );

    TutorialItem item6 = new TutorialItem();
    item6.displayName = resources.getString( R.string.m_REALESTATE );
    item6.userThumbURL = "tutorial_v2_realestate";
    item6.videoURL = "http://media.service.example/info/tutorial_realestate.mp4";
    // Analytics names are written without spaces, in mixed case, as with 'RealEstate'.
    item6.name = "RealEstate";
    items.add( item6 );

    TutorialItem item7 = new TutorialItem();
    item7.displayName = resources.getString( R.string.m_CARS );
    item7.userThumbURL = "tutorial_v2_car";
    item7.videoURL = "http://media.service.example/info/tutorial_car.mp4";
    item7.name = "Cars";
    items.add( item7 );

    TutorialItem item8 = new TutorialItem();
    item8.displayName = resources.getString( R.string.m_SELFIESTICK );
    item8.userThumbURL = "tutorial_v2_selfiestick";
    item8.videoURL = "http://media.service.example/info/tutorial_selfiestick.mp4";
    item8.name = "SelfieStick";
    items.add( item8 );

    TutorialItem item9 = new TutorialItem();
    item9.displayName = resources.getString( R.string.m_SELFIESTICKGROUP );
    // The group selfie-stick thumbnail and video have their own names, so they must be kept
    // separate from the plain selfie-stick entry.
    item9.userThumbURL = "tutorial_v2_group_selfiestick";
    item9.videoURL = "http://media.service.example/info/tutorial_selfiestickgroup.mp4";
    item9.name = "SelfieStickGroup";
    items.add( item9 );

    TutorialItem item10 = new TutorialItem();
    item10.displayName = resources.getString( R.string.m_BEAUTY );
    item10.userThumbURL = "tutorial_v2_beauty";
    item10.videoURL = "http://media.service.example/info/tutorial_beauty.mp4";
    item10.name = "Beauty";
    items.add( item10 );

    TutorialItem item11 = new TutorialItem();
    item11.displayName = resources.getString( R.string.m_NAILS );
    item11.userThumbURL = "tutorial_v2_nails";
    item11.videoURL = "http://media.service.example/info/tutorial_nails.mp4";
    item11.name = "Nails";
    items.add( item11 );

    // The last entry sits at index 12, an even index, so it uses the left layout.
    TutorialItem item12 = new TutorialItem();
    item12.displayName = resources.getString( R.string.m_HAIRSTYLE );
    item12.userThumbURL = "tutorial_v2_hair";
    item12.videoURL = "http://media.service.example/info/tutorial_hair.mp4";
    item12.name = "Hairstyle";
    items.add( item12 );

    // Thirteen entries are returned. Inserting one anywhere but the end flips the left and right
    // layout of every entry after it.
    return items;

  }
}
