package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * Stand-in for the old WeChat SDK's IWXAPI, made by {@link WXAPIFactory}.
 */
public interface IWXAPI {

    /** Registers the app id with WeChat; false when WeChat is not installed. */
    boolean registerApp(String appId);

    /**
     * Reads the request or response that WeChat's intent carries and hands it to the handler;
     * false when the intent carries neither.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
