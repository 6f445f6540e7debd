/*
 * Static holders for three strings the app supplies, each null until its setter runs.
 */
package com.garvevio.opensdk;

/**
 * Values the app sets, sent as the X-ADID, X-GarveVio-Params and X-GarveVio-UUID headers.
 */
public class GarveVioSettings {
    /**
     * These are process-wide statics that SdkContext.init never touches, so a value set once
     * applies to every later request until it is set again, even across createGarveVio calls.
     */
    private static String advertisingId;
    private static String garveVioParams;
    private static String garveVioUuid;

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static void setAdvertisingId(String advertisingId) {
        GarveVioSettings.advertisingId = advertisingId;
    }

    public static String getGarveVioParams() {
        return garveVioParams;
    }

    public static void setGarveVioParams(String garveVioParams) {
        GarveVioSettings.garveVioParams = garveVioParams;
    }

    public static String getGarveVioUuid() {
        return garveVioUuid;
    }

    public static void setGarveVioUuid(String garveVioUuid) {
        GarveVioSettings.garveVioUuid = garveVioUuid;
    }
}
