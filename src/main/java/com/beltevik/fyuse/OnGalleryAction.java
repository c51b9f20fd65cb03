package com.beltevik.fyuse;

/**
 * What a galleries list asks of the page that shows it: add, remove or edit a gallery, and show
 * the edit form or the remove confirmation for one.
 */
public interface OnGalleryAction {

    void onGalleryAdd(GalleryItem galleryItem);

    void onGalleryRemove(GalleryItem galleryItem);

    void onGalleryEdit(GalleryItem galleryItem);

    void onGalleryShowEdit(GalleryItem galleryItem);

    void onGalleryShowRemove(GalleryItem galleryItem);
}
