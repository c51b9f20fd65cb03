/*
 * Lists every filter the menu can offer, each with a group number (1 for looks shown as thumbnail
 * rows, 2 for adjustments shown as buttons), a name, a string resource for its label, four
 * drawable resources and an integer key. FilterSelectionComponent sorts constants into its two
 * lists by getType, tags views with the constant and labels them through getLocalizedId. Looks
 * carry 0 for every drawable and for the key.
 */
package com.beltevik.fyuse.filtering;

import com.beltevik.fyuse.R;

import java.io.Serializable;

public enum FilterType implements Serializable {
    /**
     * Declaration order decides the order of rows and buttons in the menu.
     */
    DEFAULT(1, "Default", R.string.m_FILTER_TYPE_DEFAULT, 0, 0, 0, 0, 0),
    BAUDELAIRE(1, "Boudelaire", R.string.m_FILTER_TYPE_BAUDELAIRE,
            0, 0, 0, 0, 0),
    GINGER(1, "Ginger", R.string.m_FILTER_TYPE_GINGER,
            0, 0, 0, 0, 0),
    BUKOWSKI(1, "Bukowski", R.string.m_FILTER_TYPE_BUKOWSKI,
            0, 0, 0, 0, 0),
    EASTMAN(1, "Eastman", R.string.m_FILTER_TYPE_EASTMAN,
            0, 0, 0, 0, 0),
    DOLORES(1, "Dolores", R.string.m_FILTER_TYPE_DOLORES,
            0, 0, 0, 0, 0),
    EMMA(1, "Emma", R.string.m_FILTER_TYPE_EMMA,
            0, 0, 0, 0, 0),
    SUZANNE(1, "Suzanne", R.string.m_FILTER_TYPE_SUZANNE,
            0, 0, 0, 0, 0),
    /**
     * A group-1 look that the menu skips when building rows; getToneCurve still maps it.
     */
    HORENSTEIN(1, "Horenstein", R.string.m_FILTER_TYPE_HORENSTEIN,
            0, 0, 0, 0, 0),

    // Adjust
    BRIGHTNESS(2, "BRIGHTNESS", R.string.m_FILTER_TYPE_BRIGHTNESS,
            R.drawable.enhance_btn_brightness,
            R.drawable.control_brightness_normal,
            R.drawable.control_brightness_selected,
            R.drawable.ic_gallery_adjust_bw,
            1),

    CONTRAST(2, "CONTRAST", R.string.m_FILTER_TYPE_CONTRAST,
            R.drawable.enhance_btn_contrast,
            R.drawable.control_contrast_normal,
            R.drawable.control_contrast_selected,
            R.drawable.ic_gallery_adjust_contrast,
            2),
    SATURATION(2, "SATURATION", R.string.m_FILTER_TYPE_SATURATION,
            R.drawable.enhance_btn_saturation,
            R.drawable.control_vibrance_normal,
            R.drawable.control_vibrance_selected,
            R.drawable.ic_gallery_adjust_vibrance,
            3),
    SHARPEN(2, "SHARPEN", R.string.m_FILTER_TYPE_SHARPEN,
            R.drawable.enhance_btn_sharpen,
            R.drawable.control_sharpness_normal,
            R.drawable.control_sharpness_selected,
            R.drawable.ic_gallery_adjust_sharpness,
            -1),
    VIGNETTE(2, "VIGNETTE", R.string.m_FILTER_TYPE_VIGNETTE,
            R.drawable.enhance_btn_vignette,
            R.drawable.control_vignette_normal,
            R.drawable.control_vignette_selected,
            R.drawable.ic_gallery_adjust_temperature,
            7),
    EXPOSURE(2, "EXPOSURE", R.string.m_FILTER_TYPE_EXPOSURE,
            R.drawable.enhance_btn_exposure,
            R.drawable.control_exposure_normal,
            R.drawable.control_exposure_selected,
            R.drawable.ic_gallery_adjust_exposure,
            4),
    HIGHLIGHTS(2, "HIGHLIGHTS", R.string.m_FILTER_TYPE_HIGHLIGHTS,
            R.drawable.enhance_btn_highlights,
            R.drawable.control_highlights_normal,
            R.drawable.control_highlights_selected,
            R.drawable.ic_gallery_adjust_highlights,
            5),
    SHADOWS(2, "SHADOWS", R.string.m_FILTER_TYPE_SHADOWS,
            R.drawable.enhance_btn_shadows,
            R.drawable.control_shadows_normal,
            R.drawable.control_shadows_selected,
            R.drawable.ic_gallery_adjust_shadows,
            6);;

    private final int type;
    /**
     * Returned by getName, which FilterSelectionComponent puts into the exception message for an
     * unmapped tone curve.
     */
    private final String name;
    private int localizedId;
    private int drawable;
    private int secondaryDrawable;
    private int selectedDrawable;
    private int thirdDrawable;
    /**
     * Looks all carry 0; the adjustments carry 1 to 7, except SHARPEN, which carries -1.
     */
    private final int key;

    FilterType(int type, String name, int localizedId, int drawable, int secondaryDrawable,
               int selectedDrawable, int thirdDrawable, int key) {
        this.type = type;
        this.name = name;
        this.localizedId = localizedId;
        this.drawable = drawable;
        this.secondaryDrawable = secondaryDrawable;
        this.selectedDrawable = selectedDrawable;
        this.thirdDrawable = thirdDrawable;
        this.key = key;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getLocalizedId() {
        return localizedId;
    }

    /**
     * Used for the adjustment button image; it is 0 for looks, which never get a button.
     */
    public int getDrawable() {
        return drawable;
    }

    public int getSecondaryDrawable() {
        return secondaryDrawable;
    }

    public int getThirdDrawable() {return  thirdDrawable;}

    public int getSelectedDrawable() {
        return selectedDrawable;
    }

    public int getKey() {return key; }

    /**
     * Adjustments start at 50 except VIGNETTE and SHARPEN, and every look starts at 0: CONTRAST
     * gives 50, SHARPEN gives 0, GINGER gives 0.
     */
    public int getDefaultStrength() {
        return getType() != 1 && this != VIGNETTE && this != SHARPEN ? 50 : 0;
    }
}
