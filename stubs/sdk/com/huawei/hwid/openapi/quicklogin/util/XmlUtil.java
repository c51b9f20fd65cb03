package com.huawei.hwid.openapi.quicklogin.util;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the HwID quick-login SDK's XmlUtil: writes request bodies as UTF-8 XML.
 */
public class XmlUtil {

    public static XmlSerializer newSerializer(OutputStream out) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        return serializer;
    }

    /** One element holding the value as text; an empty one for null. */
    public static void writeTag(XmlSerializer serializer, String name, String value) throws IOException {
        serializer.startTag(null, name);
        if (value != null) {
            serializer.text(value);
        }
        serializer.endTag(null, name);
    }
}
