/*
 * The two-way answer to a request: a success value, or a status code and a message.
 */
package com.garvevio.opensdk.common;

/**
 * What the app passes to a request's start or send; parseResponse answers it.
 */
public interface GarveVioCallback {
    void onSuccess(Object result);

    void onFailure(int code, String message);
}
