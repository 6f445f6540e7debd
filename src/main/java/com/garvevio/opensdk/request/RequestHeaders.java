/*
 * Collects device, app and account facts and turns them into the header bundle attached to SDK
 * HTTP requests. initialize fills the device fields once from the Context and android.os.Build.
 * buildHeaders then reads those fields together with values fetched live from GarveVioSettings,
 * SdkContext and IdentityProvider. Each buildHeaders call computes a new signature over six device
 * headers and records the time it used, which is sent as x-time next to x-sign.
 */
package com.garvevio.opensdk.request;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.garvevio.opensdk.GarveVioSettings;
import com.garvevio.opensdk.util.DeviceUtils;
import com.garvevio.opensdk.util.IdentityProvider;
import com.garvevio.opensdk.util.SdkContext;
import com.garvevio.opensdk.util.TextUtils;
import com.garvevio.opensdk.util.ValueUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Header info
 */
public class RequestHeaders {
    private String timestamp;
    private String sdkVersion;
    private String userAgent;
    private String osVersion;

    private String deviceId;
    private String deviceModel;
    private String deviceTag;
    private String canonicalBuildId;
    private String androidId;
    private String buildId;
    private String device;
    private String advertisingId;
    private String appVersion;
    private String packageId;
    private String clientId;
    private String nonce;
    /**
     * Stored as passed; getSignMethod lowercases it, while getSignAlgorithm compares it as it is.
     */
    private String signMethod = "sha256"; //sha1|sha256 default sha256

    private String extraParams;

    /**
     * Returns the current configuration locale with two rewrites: any locale containing en_, such
     * as en_US or en_GB, becomes en, and zh_TW becomes zh_HK. Others, such as fr_FR, pass through
     * unchanged.
     */
    private String resolveLocale() {
        String locale = SdkContext.getContext().getResources().getConfiguration().locale.toString();
        if (locale != null) {
            if (locale.contains("en_"))
                locale = "en";
            if ("zh_TW".equals(locale))
                locale = "zh_HK";
        }
        return locale;
    }

    public String getAdvertisingId() {
        return GarveVioSettings.getAdvertisingId();
    }

    /**
     * Must run before buildHeaders, because getSdkCode and getSignMethod dereference sdkVersion
     * and signMethod; passing a null signMethod makes getSignMethod throw NullPointerException.
     */
    public void initialize(Context context, String signMethod) {
        setPackageId(context.getPackageName());
        setDeviceModel(TextUtils.sanitize(Build.MODEL));
        setDeviceId(TextUtils.sanitize(DeviceUtils.getDeviceId(context)));
        setOsVersion(TextUtils.sanitize(Build.VERSION.RELEASE));
        setDevice(TextUtils.sanitize(Build.DEVICE));
        setAndroidId(DeviceUtils.getAndroidId(context));
        // getSdkCode derives the code from this string by dropping the dots, so 1.2.1 becomes 121.
        setSdkVersion("1.2.1");
        setSignMethod(signMethod);
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevice() {
        return device;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getDeviceUuid() {
        return IdentityProvider.getUuid();
    }

    public void setExtraParams(String extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * Values fetched on every call, such as the user token, play id and advertising id, can differ
     * between calls, while the device fields keep what initialize stored.
     */
    public Bundle buildHeaders() {
        Bundle b = new Bundle();
        b.putString("X-Package-Id", getPackageId());
        b.putString("X-Device-Model", getDeviceModel());
        b.putString("X-Device-Id", getDeviceId());
        b.putString("X-Device-UUID", getDeviceUuid());
        b.putString("X-Device-OS", getOsVersion());
        b.putString("X-Device", getDevice());
        b.putString("X-Locale", getLocale());
        b.putString("X-ADID", getAdvertisingId());
        b.putString("X-Android-Id", getAndroidId());
        b.putString("X-SDK-Version", getSdkVersion());
        b.putString("X-SDK-Code", getSdkCode());

        b.putString("X-User-Token", getUserToken());
        b.putString("X-GarveVio-Params", getGarveVioParams());
        b.putString("X-GarveVio-UUID", getGarveVioUuid());
        // Unlike X-Device-OS, this is Build.VERSION.RELEASE without TextUtils.sanitize.
        b.putString("x-os-version", getOsRelease());
        b.putString("x-play-id", getPlayId());
        b.putString("X-Sign-Method", getSignMethod());

        b.putString("X-Manufacturer", ValueUtils.asString(Build.MANUFACTURER));
        b.putString("X-Fingerprint", ValueUtils.asString(Build.FINGERPRINT));

        // computeSign must run before getTimestamp, since it sets the timestamp. Swapping these
        // lines would send the previous call's time in x-time, or null on the first call.
        b.putString("x-sign", computeSign());
        b.putString("x-time", getTimestamp());
        return b;
    }

    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }

    public String getLocale() {
        return resolveLocale();
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPlayId() {
        return SdkContext.getAccount().getPlayId();
    }

    public String getGarveVioParams() {
        return GarveVioSettings.getGarveVioParams();
    }

    public String getGarveVioUuid() {
        return GarveVioSettings.getGarveVioUuid();
    }

    public String getSdkCode() {
        // Throws NullPointerException if initialize has not set sdkVersion.
        return sdkVersion.replace(".", "");
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Signs the same six identity values that buildHeaders sends, using the millis it also stores
     * as timestamp, so x-time carries the time the signature was computed with.
     */
    public String computeSign() {
        long millis = System.currentTimeMillis();
        setTimestamp("" + millis);

        Map<String, Object> params = new HashMap<>();
        params.put("X-Package-Id", getPackageId());
        params.put("X-Device-Model", getDeviceModel());
        params.put("X-Device-Id", getDeviceId());
        params.put("X-Device-UUID", getDeviceUuid());
        params.put("X-Device-OS", getOsVersion());
        params.put("X-Device", getDevice());

        return DeviceUtils.sign(params, millis);
    }


    public String getSignMethod() {
        // The header value is always lowercase, so a method set as SHA256 is sent as sha256.
        return signMethod.toLowerCase();
    }

    /**
     * Only the exact lowercase sha256 selects SHA256withRSA; sha1, or any other value including
     * SHA256 in upper case, gives SHA1withRSA.
     */
    public String getSignAlgorithm() {
        if ("sha256".equals(signMethod)) {
            return "SHA256withRSA";
        }
        return "SHA1withRSA";
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUserToken() {
        return SdkContext.getAccount().getToken();
    }
}
