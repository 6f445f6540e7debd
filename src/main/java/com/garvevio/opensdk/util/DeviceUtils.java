/*
 * Derives device identity strings and the request signature. getDeviceId hashes the Android id
 * together with the build fingerprint into a name-based UUID. sign builds a key-sorted text,
 * appends the time and digests it. sign reads the algorithm name from the shared RequestHeaders,
 * so SdkContext.init must have run first.
 */
package com.garvevio.opensdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class DeviceUtils {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A name-based UUID of the Android id and the build fingerprint.
     */
    public static String getDeviceId(Context context) {
        // The same id and fingerprint always give the same UUID, while a new build fingerprint
        // gives a new one.
        String name = getAndroidId(context) + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The params sorted by key as key=value joined with &, then "&x-time=" and the millis, digested
     * with SHA-256 for SHA256withRSA and SHA-1 otherwise, as lowercase hex.
     */
    public static String sign(Map<String, Object> params, long millis) {
        StringBuilder text = new StringBuilder();
        // TreeMap sorts the keys by String order, so uppercase comes before lowercase. For
        // example, {b=2, a=1} with millis 5 gives "a=1&b=2&x-time=5". A null value is written as
        // the text null.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        text.append("&x-time=").append(millis);

        // This is an exact, case-sensitive match: any other name, including null, selects SHA-1.
        String algorithm = "SHA256withRSA".equals(SdkContext.getRequestHeaders().getSignAlgorithm())
                ? "SHA-256" : "SHA-1";
        try {
            byte[] digest = MessageDigest.getInstance(algorithm)
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, zero-padded, so SHA-256 gives 64
                // characters and SHA-1 gives 40.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped in an unchecked exception so callers of sign need not catch it.
            throw new IllegalStateException(e);
        }
    }
}
