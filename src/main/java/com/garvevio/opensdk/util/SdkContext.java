/*
 * Static state that init sets and requests read. Every getter returns null before init, and each
 * init replaces all three values, dropping any token or play id set earlier.
 */
package com.garvevio.opensdk.util;

import android.content.Context;

import com.garvevio.opensdk.common.model.Account;
import com.garvevio.opensdk.request.RequestHeaders;

/**
 * What the SDK keeps from its start: the application context, the request headers and the
 * signed-in account.
 */
public class SdkContext {
    private static Context context;
    private static RequestHeaders requestHeaders;
    private static Account account;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity passed here
        // is not held.
        SdkContext.context = context.getApplicationContext();
        requestHeaders = new RequestHeaders();
        // The sign method is fixed to "sha256"; RequestHeadersTest expects this to select
        // SHA256withRSA.
        requestHeaders.initialize(SdkContext.context, "sha256");
        account = new Account();
    }

    public static Context getContext() {
        return context;
    }

    public static RequestHeaders getRequestHeaders() {
        return requestHeaders;
    }

    public static Account getAccount() {
        return account;
    }
}
