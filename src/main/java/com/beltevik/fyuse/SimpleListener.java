/*
 * Callback with one method, onResult, which takes and returns nothing.
 */
package com.beltevik.fyuse;

interface SimpleListener {
    public abstract void onResult();
}
