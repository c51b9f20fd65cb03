/*
 * Generates a preview bitmap for each filter type whose getType() returns 1, except DEFAULT. It
 * does this by passing the shared input bitmap and that type's tone curve to a
 * FilterPreviewGenerator, then handing each result to an optional listener. Callers must set the
 * generator and the input bitmap before run. Without a generator, the first matching filter fails
 * with a NullPointerException.
 */
package com.beltevik.fyuse.filtering;

import android.graphics.Bitmap;

import java.util.concurrent.ExecutionException;

/**
 * This runnable is used to generate the previews of the available fyuse filters.
 */
public class FiltersPreviewRunnable implements Runnable {
    private FilterPreviewGenerator filter_preview_generator_;
    private Bitmap input_bitmap;

    public void setFilterPreviewGenerator (FilterPreviewGenerator ffpg) { filter_preview_generator_ = ffpg; }
    /**
     * Builds a new tone-curve object on every call. SUZANNE and HORENSTEIN map to the same curve
     * class, and any type not listed here ends in a RuntimeException.
     */
    public ToneCurveTextureData getToneCurve(FilterType ft) {
        switch (ft) {
            case BAUDELAIRE:    return new ToneCurveTextureData02 ();
            case EASTMAN:       return new ToneCurveTextureDataAqua ();
            case DOLORES:       return new ToneCurveTextureDataCrossProcess ();
            case GINGER:        return new ToneCurveTextureData06 ();
            case BUKOWSKI:      return new ToneCurveTextureData17 ();
            case EMMA:          return new ToneCurveTextureDataPurpleGreen();
            case SUZANNE:       return new ToneCurveTextureDataYellowRed();
            case HORENSTEIN:    return new ToneCurveTextureDataYellowRed();
        }
        throw new RuntimeException ("Invalid case: '"+ft.getName()+"'");
    }

    public void setInputBitmap(Bitmap input_bitmap){
        this.input_bitmap = input_bitmap;
    }

    /**
     * The listener used to notify when the job is completed
     */
    private FiltersPreviewRunnableListener listener;

    public void setListener(FiltersPreviewRunnableListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        // For each filter generate the preview texture.
        for (FilterType filter_type : FilterType.values()) {
            // Only types passing this test reach getToneCurve, so each of them must appear in its
            // switch or the loop throws.
            if (filter_type.getType() == 1
                    && filter_type != FilterType.DEFAULT){
                try {
                    // get() blocks until the generator's result is ready. Previews are therefore
                    // produced one at a time, in enum order, on the thread that runs this
                    // runnable.
                    Bitmap preview = (Bitmap) filter_preview_generator_.applyFilter(input_bitmap, getToneCurve(filter_type)).get();
                    if(listener != null)
                        listener.onFinishedExecuting(filter_type, preview);
                } catch (ExecutionException | InterruptedException e) {
                    // Rethrowing ends the loop, so filters after the failing one get no preview
                    // and no listener call.
                    throw new RuntimeException("Could not apply the filter: "+e.getMessage());
                }
            } else if(filter_type == FilterType.DEFAULT) {
            }
        }
    }

    interface FiltersPreviewRunnableListener{
        void onFinishedExecuting(FilterType filterType, Bitmap image_bitmap);
    }
}
