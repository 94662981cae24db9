/*
 * Two static null checks that behave the same: each returns the object unchanged or throws
 * NullPointerException with the message as its text.
 */
package com.huawei.hmskit.utils;

public final class KitChecker {
    private KitChecker() {
    }

    public static Object assertNonNull(Object obj, String message) {
        if (obj == null) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new NullPointerException(String.valueOf(message));
        } else {
            return obj;
        }
    }

    public static Object checkNonNull(Object obj, String message){
        if (obj == null){
            throw new NullPointerException(String.valueOf(message));
        }else {
            return obj;
        }
    }

}
