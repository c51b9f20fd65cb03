/*
 * Wraps multi-SIM telephony and SMS managers that are reached only through reflection, so the code
 * runs where those classes are absent. The two static lookups fetch each manager's default
 * instance or return null. Every interface method calls one of them, then invokes the named method
 * with the given slot or subscription id. Failures are logged and turned into fallback values:
 * empty strings, 0, -1 or 5, or, for sending, no action at all.
 */
package com.huawei.hwid.openapi.quicklogin.support;

import android.app.PendingIntent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MultiCardHelper implements MultiCardApi {
    private static MultiCardHelper instance;

    /**
     * Lazily creates one shared instance; synchronized so that concurrent first calls cannot build
     * two.
     */
    public static synchronized MultiCardHelper getInstance() {
        if (instance == null) {
            instance = new MultiCardHelper();
        }
        return instance;
    }

    @Override
    public int getSimState(int slotId) {
        int simState;
        // Fallback used when there is no manager or any exception occurs: 5 for slot -1 and 0
        // otherwise, so getSimState(1) on a device without the class returns 0.
        int simState2 = slotId == -1 ? 5 : 0;
        Class<?>[] paramTypes = {Integer.TYPE};
        Object[] params = {Integer.valueOf(slotId)};
        try {
            Object obj = getTelephonyManager();
            if (obj != null) {
                // getDeclaredMethod only finds methods declared on the manager's own runtime
                // class, unlike the getMethod lookups below, which also see inherited public
                // methods.
                simState = ((Integer) obj.getClass().getDeclaredMethod("getSimState", paramTypes).invoke(obj, params)).intValue();
            } else {
                simState = simState2;
            }
            return simState;
        } catch (Exception e) {
            Logger.error("HwID_OpenSDK_LOG_quicklogin[300110/300110]", e.getMessage(), e);
            return simState2;
        }
    }

    // Multi-SIM telephony manager looked up by reflection; null when unavailable
    public static Object getTelephonyManager() {
        Object object = null;
        try {
            Class<?> mMSimTelephonyManagerClass = Class.forName("android.telephony.MSimTelephonyManager");
            Method mMSimTelephonyMgrDeclaredMethod = mMSimTelephonyManagerClass.getDeclaredMethod("getDefault", new Class[0]);
            Object[] objects = new Object[0];
            // getDefault is invoked with the Class object as receiver; for a static method the
            // receiver argument is ignored.
            object = mMSimTelephonyMgrDeclaredMethod.invoke(mMSimTelephonyManagerClass, objects);
        } catch (Exception e) {
            Logger.error("HwID_OpenSDK_LOG_quicklogin[300110/300110]", e.getMessage(), e);
        }
        return object;
    }

    // Multi-SIM SMS manager looked up by reflection; null when unavailable
    public static Object getSmsManager() {
        Object object = null;
        try {
            Class<?> mySmsManagerClass = Class.forName("android.telephony.MSimSmsManager");
            Method mySmsMgrDeclaredMethod = mySmsManagerClass.getDeclaredMethod("getDefault", new Class[0]);
            Object[] objects = new Object[0];
            object = mySmsMgrDeclaredMethod.invoke(mySmsManagerClass, objects);
        } catch (Exception e) {
            Logger.error("HwID_OpenSDK_LOG_quicklogin[300110/300110]", e.getMessage(), e);
        }
        return object;
    }

    @Override
    public String getSubscriberId(int subId) {
        Class<?>[] paramTypes = {Integer.TYPE};
        Object[] params = {Integer.valueOf(subId)};
        String result = "";
        try {
            Object obj = getTelephonyManager();
            if (obj != null) {
                result = (String) obj.getClass().getMethod("getSubscriberId", paramTypes).invoke(obj, params);
            }
        } catch (Exception e) {
            Logger.error("HwID_OpenSDK_LOG_quicklogin[300110/300110]", e.getMessage(), e);
        }
        // A null from the reflected call is normalised to "", as is any failure, so callers never
        // receive null.
        return result == null ? "" : result;
    }

    @Override
    public int getDefaultSubscription() {
        // Returns 0 when the manager is unavailable but -1 when the lookup or call throws, so
        // callers can tell the two cases apart.
        int subId = 0;
        try {
            Object obj = getTelephonyManager();
            if (obj != null) {
                Method method = obj.getClass().getMethod("getDefaultSubscription", new Class[0]);
                Object[] objects = new Object[0];
                return ((Integer) method.invoke(obj, objects)).intValue();
            }
            return subId;
        } catch (Exception e) {
            Logger.error("HwID_OpenSDK_LOG_quicklogin[300110/300110]", e.getMessage(), e);
            return -1;
        }
    }

    @Override
    public String getSimOperator(int subId) {
        Class<?>[] paramTypes = {Integer.TYPE};
        Object[] params = {Integer.valueOf(subId)};
        String result = "";
        try {
            Object obj = getTelephonyManager();
            if (obj != null) {
                // Same pattern as getSubscriberId: a missing manager, a failure or a null result
                // all yield an empty string.
                result = (String) obj.getClass().getMethod("getSimOperator", paramTypes).invoke(obj, params);
            }
        } catch (Exception e) {
            Logger.error("HwID_OpenSDK_LOG_quicklogin[300110/300110]", e.getMessage(), e);
        }
        return result == null ? "" : result;
    }

    @Override
    public void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int subId) {
        Class<?>[] paramTypes = {String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, Integer.TYPE};
        Object[] params = {destinationAddress, scAddress, text, sentIntent, deliveryIntent, Integer.valueOf(subId)};
        try {
            Object myObject = getSmsManager();
            if (myObject != null) {
                // The send is fire-and-forget: the return value is discarded, and a missing SMS
                // manager silently skips sending.
                myObject.getClass().getDeclaredMethod("sendTextMessage", paramTypes).invoke(myObject, params);
            }
        } catch (NoSuchMethodException e) {
            Logger.error("MutiCardHwImpl", e.toString(), e);
        } catch (IllegalArgumentException e2) {
            Logger.error("MutiCardHwImpl", e2.toString(), e2);
        } catch (IllegalAccessException e3) {
            Logger.error("MutiCardHwImpl", e3.toString(), e3);
        } catch (InvocationTargetException e4) {
            Logger.error("MutiCardHwImpl", e4.toString(), e4);
        }
    }
}
