/*
 * Gives a random per-install UUID that is created lazily and stored in private SharedPreferences,
 * so it survives restarts. It needs SdkContext.init first to have a context.
 */
package com.garvevio.opensdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class IdentityProvider {
    private static final String PREFS = "garvevio_sdk";
    private static final String KEY_UUID = "device_uuid";

    /**
     * A random UUID made on the first call and kept in the app's SharedPreferences.
     */
    public static synchronized String getUuid() {
        // The synchronized method keeps two first calls on different threads from creating and
        // storing different ids.
        SharedPreferences prefs = SdkContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        // apply writes to disk in the background, but a later getString already sees the new
        // value.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
