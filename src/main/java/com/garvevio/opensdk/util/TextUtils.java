/*
 * Strips text so an HTTP header can carry it. For example, "héllo" followed by a newline becomes
 * "hllo".
 */
package com.garvevio.opensdk.util;

public class TextUtils {

    /**
     * "" for null, else the text less what an HTTP header can't carry (outside printable ASCII).
     */
    public static String sanitize(String text) {
        return text == null ? "" : text.replaceAll("[^\\x20-\\x7E]", "");
    }
}
