/*
 * Gives the string form of any value; for example, Integer 3 gives "3" and Boolean true gives
 * "true".
 */
package com.garvevio.opensdk.util;

public class ValueUtils {

    /**
     * "" for null, else String.valueOf.
     */
    public static String asString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
