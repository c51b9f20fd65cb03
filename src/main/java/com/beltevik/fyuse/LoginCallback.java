/*
 * Receives the boolean outcome of a login attempt once it finishes.
 */
package com.beltevik.fyuse;

public interface LoginCallback {
	public void onLoginFinished(boolean result);
}
