package com.beltevik.fyuse;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from the assets, each once: every Lato view with the same font shares it.
 */
public class FontCache {

    private static final String TAG = "FontCache";

    private static final HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * The typeface of the asset at that path, or null when it can't be loaded.
     */
    public static synchronized Typeface get(String assetPath, Context context) {
        Typeface typeface = fontCache.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
                DLog.e(TAG, "could not load the font " + assetPath + ": " + e);
                return null;
            }
            fontCache.put(assetPath, typeface);
        }
        return typeface;
    }
}
