package com.beltevik.fyuse;

/**
 * Callback notified with the changed gallery item
 */
public interface GalleryChangedListener {

    /**
     * Receives the edited item. The adapter's implementation copies selected fields from it.
     */
    void onGalleryChangedListener(GalleryItem newGalleryItem);

}
