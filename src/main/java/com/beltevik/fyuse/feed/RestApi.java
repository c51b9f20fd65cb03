package com.beltevik.fyuse.feed;

import android.net.Uri;

/**
 * The "key" values that go with the service's requests. Nothing in the app shows how the service
 * derives them, so each key here is the plain value it is made from, URL-encoded, with no secret
 * in it.
 */
public class RestApi {

    /**
     * The name the app's requests go under when no user value seeds the key.
     */
    private static final String CLIENT = "fyuseapp";

    /**
     * The key for a request, made from the seed it is given (a token or the app's name), or from
     * the app's name when there is none.
     */
    public static String keyForWeb2(String seed) {
        return Uri.encode(seed == null ? CLIENT : seed);
    }

    public static String keyForWeb2() {
        return keyForWeb2(null);
    }

    /**
     * The key of the older (1.3) endpoints: the same form.
     */
    public static String keyForWeb(String seed) {
        return keyForWeb2(seed);
    }

    /**
     * The second key of a sign-up, a form field (the request encodes it): the key the sign-up was
     * given.
     */
    public static String keyForSignup(String key) {
        return key;
    }

    /**
     * The token of the check of a new email and username, before anyone is signed in.
     */
    public static String keyForValidation() {
        return CLIENT;
    }

    /**
     * The key and token of the log uploads, which need no signed-in user.
     */
    public static String getKeyForFreeUsers() {
        return CLIENT;
    }

    public static String getTokenForFreeUsers() {
        return CLIENT;
    }
}
