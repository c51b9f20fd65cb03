package com.huawei.hwid.openapi.quicklogin.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.hwid.openapi.quicklogin.support.MultiCardHelper;

/**
 * Stand-in for the HwID quick-login SDK's DeviceUtil: what the HwID server is told of the device.
 */
public class DeviceUtil {

    /**
     * The PLMN (MCC and MNC) of the SIM in the slot: from the multi-SIM manager where there is
     * one, else from the phone's one SIM.
     */
    public static String getPlmn(Context context, int slotId) {
        String plmn = MultiCardHelper.getInstance().getSimOperator(slotId);
        if (TextUtils.isEmpty(plmn)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            plmn = telephony == null ? "" : telephony.getSimOperator();
        }
        return plmn;
    }

    /** The device's id (Settings.Secure.ANDROID_ID); null without a context. */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
