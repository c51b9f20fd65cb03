package com.beltevik.fyuse;

/**
 * Checks of what the code expects. A failed check is logged with where it failed, and the code
 * goes on.
 */
public class ErrorHandler {

    private static final String TAG = "ErrorHandler";

    public static void expectEqual(int actual, int expected) {
        if (actual != expected)
            fail("expected " + expected + ", was " + actual);
    }

    public static void expectGreaterEqual(float value, float bound) {
        if (!(value >= bound))
            fail("expected " + value + " >= " + bound);
    }

    public static void expectLessEqual(float value, float bound) {
        if (!(value <= bound))
            fail("expected " + value + " <= " + bound);
    }

    public static void expectTrue(boolean condition) {
        if (!condition)
            fail("expected true");
    }

    private static void fail(String message) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // [0] is fail, [1] the expect method, [2] its caller.
        String where = stack.length > 2 ? " at " + stack[2] : "";
        DLog.e(TAG, message + where);
    }
}
