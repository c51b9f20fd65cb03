package com.huawei.hwid.openapi.quicklogin.support;

import android.app.PendingIntent;

/**
 * Stand-in for the HwID quick-login SDK's MultiCardApi: the SIM and SMS calls of a phone with
 * several SIM cards, by slot or subscription.
 */
public interface MultiCardApi {

    int getSimState(int slotId);

    String getSubscriberId(int subId);

    int getDefaultSubscription();

    String getSimOperator(int subId);

    void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, int subId);
}
