package com.huawei.hwid.openapi.quicklogin.util;

import android.content.Context;

/**
 * Stand-in for the HwID quick-login SDK's CryptoUtil. The encryption of a password for the HwID
 * server is the sign-in service's own (its scheme and key are the service's), so this plain
 * stand-in hands the value on unchanged.
 */
public class CryptoUtil {

    public static String encrypt(Context context, String value) {
        return value;
    }
}
