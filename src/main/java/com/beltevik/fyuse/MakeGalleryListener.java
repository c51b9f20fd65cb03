/*
 * Single-method callback interface that hands a GalleryItem result to whoever implements it.
 */
package com.beltevik.fyuse;

interface MakeGalleryListener {
    public void onResult(final GalleryItem galleryItem);
}
