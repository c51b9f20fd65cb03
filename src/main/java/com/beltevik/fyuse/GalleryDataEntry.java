/*
 * Plain mutable holder of a directory string, status flags, a counter and a view.
 */
package com.beltevik.fyuse;

import android.view.View;

public class GalleryDataEntry {

    public String directory = "";
    public boolean isProcessed = false;
    public boolean isUploaded = false;
    int counter = 0;



    View view = null;
    boolean dirtyFlag = false;

}
