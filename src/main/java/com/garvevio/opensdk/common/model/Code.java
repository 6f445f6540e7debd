/*
 * Holds the one shared status constant that ApiResponse codes are compared against.
 */
package com.garvevio.opensdk.common.model;

public class Code {
    /**
     * The HTTP status that ends a send without retrying.
     */
    public static final int SUCCESS_CODE = 200;
}
