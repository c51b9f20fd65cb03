/*
 * Registers the SDK app id with the WeChat API, using a signature-checked instance, each time this
 * receiver gets a broadcast.
 */
package com.beltevik.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "WECHAT_SDK_APP_ID", true);
        api.registerApp("WECHAT_SDK_APP_ID");
    }
}
