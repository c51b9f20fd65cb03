/*
 * Callback with one method, onSuccess, for reporting successful processing.
 */
package com.beltevik.fyuse;

public interface FyuseProcessListener {

	void onSuccess();
}
