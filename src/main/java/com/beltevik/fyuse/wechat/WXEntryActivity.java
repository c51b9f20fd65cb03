/*
 * Broadcast receiver that passes each incoming intent to the WeChat SDK and acts as its event
 * handler. The SDK reports parsed requests and responses through onReq and onResp, and both only
 * log. The API instance is created without an app id, and no registerApp call is made here.
 */
package com.beltevik.fyuse.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.ConstantsAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BroadcastReceiver implements IWXAPIEventHandler {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WXEntryActivity", "onReceive");
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        // The return value is ignored because the block is empty; any work happens only in the
        // onReq and onResp callbacks.
        if (api.handleIntent(intent, this)) {
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("WXEntryActivity", "onReq");
        // Only the get-message and show-message request types are logged. Every other type falls
        // through silently, and no reply is ever sent.
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                Log.d("WXEntryActivity", "get message from wx, processed here");
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                Log.d("WXEntryActivity", "show message from wx, processed here");
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("WXEntryActivity", "onResp");
        // Only auth responses are logged; other response types are ignored.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                Log.d("WXEntryActivity", "get auth resp, processed here");
                break;
            default:
                break;
        }
    }
}
