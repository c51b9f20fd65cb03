package com.beltevik.fyuse.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.beltevik.fyuse.visualization.OffscreenOpenGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * Each look's preview is the input with every channel mapped through that look's tone curve,
     * rendered by the filter shaders and read back from the GPU.
     */
    @Test
    public void eachLookMapsPixelsThroughItsToneCurve() {
        Bitmap input = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 16; i++) {
            input.setPixel(i % 4, i / 4, Color.rgb(i * 17, 255 - i * 13, (i * 71) % 256));
        }
        final Map<FilterType, Bitmap> previews = new HashMap<>();
        FiltersPreviewRunnable runnable = new FiltersPreviewRunnable();
        runnable.setInputBitmap(input);
        runnable.setFilterPreviewGenerator(new FilterPreviewGenerator(4, 4, new OffscreenOpenGLThread()));
        runnable.setListener(new FiltersPreviewRunnable.FiltersPreviewRunnableListener() {
            @Override
            public void onFinishedExecuting(FilterType filterType, Bitmap image) {
                previews.put(filterType, image);
            }
        });
        runnable.run();

        assertEquals(8, previews.size());
        for (Map.Entry<FilterType, Bitmap> preview : previews.entrySet()) {
            short[] curve = runnable.getToneCurve(preview.getKey()).getShortArrayRGB();
            int changed = 0;
            for (int i = 0; i < 16; i++) {
                int in = input.getPixel(i % 4, i / 4);
                int out = preview.getValue().getPixel(i % 4, i / 4);
                int[] inRGB = {Color.red(in), Color.green(in), Color.blue(in)};
                int[] outRGB = {Color.red(out), Color.green(out), Color.blue(out)};
                for (int c = 0; c < 3; c++) {
                    assertEquals(preview.getKey() + " pixel " + i + " channel " + c,
                            curve[3 * inRGB[c] + c], outRGB[c], 1);
                    if (Math.abs(outRGB[c] - inRGB[c]) > 4) changed++;
                }
            }
            assertTrue(preview.getKey() + " changes the image", changed > 8);
        }
    }
}
