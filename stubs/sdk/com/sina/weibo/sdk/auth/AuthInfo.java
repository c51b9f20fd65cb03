package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Stand-in for Weibo's AuthInfo (com.sina.weibo.sdk, served by no registry; a sign-in service, so
 * a plain stand-in): the app key, redirect URL and scope a sign-in asks for.
 */
public class AuthInfo {
    private final String appKey;
    private final String redirectUrl;
    private final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
