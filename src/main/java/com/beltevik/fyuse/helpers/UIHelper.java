package com.beltevik.fyuse.helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;

/**
 * Screen measures shared by the pages: dp to pixels, the action bar height and the navigation bar.
 */
public class UIHelper {

    /**
     * The action bar height in pixels (56dp, the platform's default bar height).
     */
    public static int actionbarSizePx = convertDpToPixel(56);

    /**
     * The same height, as the feed reads it once its list is set up.
     */
    public static int actionbarSize = actionbarSizePx;

    /**
     * Pixels for a size in dp at the screen's density, rounded: 24dp is 72px at 480dpi.
     */
    public static int convertDpToPixel(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * A device has an on-screen navigation bar when the bar takes part of the real screen.
     */
    public static boolean hasNavBar(Activity activity) {
        return getNavBarHeight(activity) > 0;
    }

    /**
     * The height the navigation bar takes at the bottom of the screen, 0 without one.
     */
    public static int getNavBarHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        return Math.max(0, real.y - usable.y);
    }

    public static int getNavigationBarHeight(Activity activity) {
        return getNavBarHeight(activity);
    }

    /**
     * The size rounded down to a multiple of modulo: 122 with modulo 4 gives 120.
     */
    public static int minSizeModulo(int size, int modulo) {
        return size - size % modulo;
    }
}
