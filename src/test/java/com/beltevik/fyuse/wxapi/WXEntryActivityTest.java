package com.beltevik.fyuse.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.sdk.openapi.ConstantsAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Sends WeChat's intent to the receiver the manifest registers under that name. */
    private static void sendFromWeChat(String receiver, Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(intent.setComponent(new ComponentName(context, receiver)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void authResponseReachesTheHandler() {
        sendFromWeChat("com.beltevik.fyuse.wxapi.WXEntryActivity", new Intent()
                .putExtra("wx_command_type", ConstantsAPI.COMMAND_SENDAUTH).putExtra("wx_err_code", 0));
        assertEquals("[onReceive, onResp, get auth resp, processed here]", messages("WXEntryActivity").toString());
    }

    @Test
    public void requestFromWeChatReachesTheOtherReceiversHandler() {
        sendFromWeChat("com.beltevik.fyuse.wechat.WXEntryActivity", new Intent()
                .putExtra("wx_command_type", ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX));
        assertEquals("[onReceive, onReq, get message from wx, processed here]", messages("WXEntryActivity").toString());
    }

    @Test
    public void weChatStartingMakesTheAppRegister() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages("AppRegister").size());
        assertTrue(messages("AppRegister").get(0).startsWith("onReceive"));
    }
}
