package com.huawei.hwid.openapi.quicklogin.request.parser;

import android.util.Xml;

import com.huawei.hwid.openapi.quicklogin.request.response.Response2;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Stand-in for the HwID quick-login SDK's ResponseParser: reads the server's XML replies. A reply
 * to resetPwdBySMS is a ResetPwdBySMSRsp element holding resultCode and, on an error, errorDesc.
 */
public class ResponseParser {

    public static Response2 parseResetPwdBySMS(String response) {
        int resultCode = -1;
        String errorDesc = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("resultCode".equals(parser.getName())) {
                    resultCode = Integer.parseInt(parser.nextText().trim());
                } else if ("errorDesc".equals(parser.getName())) {
                    errorDesc = parser.nextText();
                }
            }
        } catch (Exception e) {
            return new Response2(-1, String.valueOf(e));
        }
        return new Response2(resultCode, errorDesc);
    }
}
