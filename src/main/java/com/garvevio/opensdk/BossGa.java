/*
 * Starts the SDK by storing the application context, fresh request headers and an empty account in
 * SdkContext, then installs a new HttpClient for every BaseRequest. A second call replaces the
 * account and the client.
 */
package com.garvevio.opensdk;

import android.content.Context;

import com.garvevio.opensdk.request.BaseRequest;
import com.garvevio.opensdk.request.HttpClient;
import com.garvevio.opensdk.util.SdkContext;

/**
 * The SDK's start: call createGarveVio once before any request is sent.
 */
public class BossGa {

    public static void createGarveVio(Context context) {
        SdkContext.init(context);
        BaseRequest.setHttpClient(new HttpClient());
    }
}
