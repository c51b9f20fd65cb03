/*
 * Registers the app with the WeChat SDK on every broadcast this receiver gets, and logs the intent
 * it received.
 */
package com.beltevik.fyuse.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp("WECHAT_APP_ID");
        Log.d("AppRegister", "onReceive " + intent);
    }
}
