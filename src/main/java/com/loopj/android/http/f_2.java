package com.loopj.android.http;

abstract class f_2 {
    /**
     * Throws AssertionError carrying the message when expression is false.
     */
    public static void a(boolean expression, String errorMessage) {
        if (!expression) {
            throw new AssertionError(errorMessage);
        }
    }

    /**
     * Returns reference itself, so the check can wrap an argument inline.
     */
    public static Object b(Object reference, String errorMessage) {
        if (reference == null) {
            throw new IllegalArgumentException(errorMessage + " should not be null!");
        }
        return reference;
    }
}
