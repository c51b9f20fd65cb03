package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for Weibo's SsoHandler (com.sina.weibo.sdk, served by no registry; a sign-in service,
 * so a plain stand-in). There is no Weibo app or service here, so a sign-in fails at once with a
 * WeiboException, and no activity is started whose result would come back.
 */
public class SsoHandler {
    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        listener.onWeiboException(new WeiboException("Weibo sign-in is not available"));
    }

    /** Results of activities this handler started; it starts none. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
