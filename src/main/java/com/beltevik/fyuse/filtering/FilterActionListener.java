/*
 * Callbacks for a filter UI: preview, apply, cancel or unselect a filter, and fetch the image
 * being edited.
 */
package com.beltevik.fyuse.filtering;

import android.graphics.Bitmap;

public interface FilterActionListener {
    void onFilterSelectedPreview(FilterType filter_type, int value);

    void onFilterApply(FilterType filter_type, int value);

    void onFilterCancel(FilterType filter_type);

    void onFilterUnselect(FilterType filter_type);

    Bitmap getCurrentImage();
}
