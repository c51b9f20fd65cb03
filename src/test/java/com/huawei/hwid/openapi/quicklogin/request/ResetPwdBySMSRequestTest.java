package com.huawei.hwid.openapi.quicklogin.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.huawei.hwid.openapi.quicklogin.request.response.Response2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResetPwdBySMSRequestTest {

    /** The request body's elements under ResetPwdBySMSReq, in order, with their texts. */
    private static Map<String, String> body(ResetPwdBySMSRequest request) throws Exception {
        Map<String, String> tags = new LinkedHashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        try (InputStream in = request.buildEntity().getContent()) {
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            assertEquals("ResetPwdBySMSReq", parser.getName());
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                tags.put(parser.getName(), parser.nextText());
            }
        }
        return tags;
    }

    @Test
    public void buildsTheResetRequestAndReadsTheReply() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        ResetPwdBySMSRequest request = new ResetPwdBySMSRequest(context, 0);
        request.setUserAccount("+8613800000001");
        request.setSmsAuthCode("482913");
        request.setNewPassword("Pässwort9");

        Map<String, String> tags = body(request);
        assertEquals("[version, accountType, userAccount, newPassword, smsAuthCode, reqClientType, plmn,"
                + " reloginFlag, deviceType, deviceID]", tags.keySet().toString());
        assertEquals("+8613800000001", tags.get("userAccount"));
        assertEquals("Pässwort9", tags.get("newPassword"));
        assertEquals("482913", tags.get("smsAuthCode"));
        assertEquals("2090", tags.get("reqClientType"));
        assertEquals("46001", tags.get("plmn"));
        assertEquals("device-7", tags.get("deviceID"));
        assertTrue(request.getUrl().endsWith("/IUserPwdMng/resetPwdBySMS"));
        assertEquals(ContentType.XMLType, request.getFormat());

        Response2 ok = request.parseResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ResetPwdBySMSRsp><resultCode>0</resultCode></ResetPwdBySMSRsp>");
        assertEquals(0, ok.getResultCode());
        Response2 refused = request.parseResponse("<ResetPwdBySMSRsp><resultCode>70002039</resultCode>"
                + "<errorDesc>auth code expired</errorDesc></ResetPwdBySMSRsp>");
        assertEquals(70002039, refused.getResultCode());
        assertEquals("auth code expired", refused.getErrorDesc());
        assertEquals(-1, request.parseResponse("<ResetPwdBySMSRsp><resultCode>").getResultCode());
    }

    @Test
    public void withoutAContextTheRequestKeepsItsDefaults() throws Exception {
        ResetPwdBySMSRequest request = new ResetPwdBySMSRequest(null, 0);
        request.setUserAccount("+8613800000001");

        Map<String, String> tags = body(request);
        assertEquals("7", tags.get("reqClientType"));
        assertEquals("", tags.get("plmn"));
    }
}
