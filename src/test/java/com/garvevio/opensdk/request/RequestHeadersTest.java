/*
 * Checks the Bundle built by RequestHeaders.buildHeaders. It covers the values from
 * GarveVioSettings and the Account, the fixed SDK code, the sign method, and an x-sign that is
 * recomputed here from the six device headers and x-time. It also checks that the device UUID
 * survives a reinit, that only the exact name "sha256" selects SHA-256, and how two locales set
 * through Robolectric qualifiers are sent.
 */
package com.garvevio.opensdk.request;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.garvevio.opensdk.BossGa;
import com.garvevio.opensdk.GarveVioSettings;
import com.garvevio.opensdk.util.SdkContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class RequestHeadersTest {

    @Before
    public void setUp() {
        BossGa.createGarveVio(RuntimeEnvironment.getApplication());
    }

    /** The digest the backend would check: the six device headers sorted by name, then x-time. */
    private static String expectedSign(Bundle h, String digest) throws Exception {
        // The names are listed in String order, the order DeviceUtils.sign gets from its TreeMap.
        // X-Device comes first as the prefix of the others, then Id, Model, OS and UUID, then
        // X-Package-Id, with x-time last.
        String text = "X-Device=" + h.getString("X-Device")
                + "&X-Device-Id=" + h.getString("X-Device-Id")
                + "&X-Device-Model=" + h.getString("X-Device-Model")
                + "&X-Device-OS=" + h.getString("X-Device-OS")
                + "&X-Device-UUID=" + h.getString("X-Device-UUID")
                + "&X-Package-Id=" + h.getString("X-Package-Id")
                + "&x-time=" + h.getString("x-time");
        byte[] bytes = MessageDigest.getInstance(digest).digest(text.getBytes(StandardCharsets.UTF_8));
        // A positive BigInteger padded to twice the byte count keeps leading zeros, so SHA-256
        // uses "%064x" and matches the %02x-per-byte hex from sign.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    @Test
    public void buildHeadersCarriesDeviceSettingsAccountAndSign() throws Exception {
        GarveVioSettings.setAdvertisingId("ad-1");
        GarveVioSettings.setGarveVioParams("channel=test");
        GarveVioSettings.setGarveVioUuid("gv-uuid");
        // Set after setUp's init, because init replaces the Account.
        SdkContext.getAccount().setToken("token-1");
        SdkContext.getAccount().setPlayId("play-1");

        Bundle h = SdkContext.getRequestHeaders().buildHeaders();

        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), h.getString("X-Package-Id"));
        assertEquals("ad-1", h.getString("X-ADID"));
        assertEquals("channel=test", h.getString("X-GarveVio-Params"));
        assertEquals("gv-uuid", h.getString("X-GarveVio-UUID"));
        assertEquals("token-1", h.getString("X-User-Token"));
        assertEquals("play-1", h.getString("x-play-id"));
        // The SDK code and sign method are fixed values, not read from the app.
        assertEquals("121", h.getString("X-SDK-Code"));
        assertEquals("sha256", h.getString("X-Sign-Method"));
        assertEquals(expectedSign(h, "SHA-256"), h.getString("x-sign"));

        // Expects the device UUID to stay the same across init, while the account is reset.
        BossGa.createGarveVio(RuntimeEnvironment.getApplication());
        assertEquals(h.getString("X-Device-UUID"), SdkContext.getRequestHeaders().getDeviceUuid());
    }

    @Test
    public void onlyLowercaseSha256SignsWithSha256() throws Exception {
        RequestHeaders headers = SdkContext.getRequestHeaders();
        // The "sha256" that init passes maps to SHA256withRSA.
        assertEquals("SHA256withRSA", headers.getSignAlgorithm());

        // Uppercase is not an exact match, so this switches the headers to SHA-1.
        headers.setSignMethod("SHA256");
        Bundle h = headers.buildHeaders();

        // The digest is then SHA-1: 40 hex characters over the same text.
        assertEquals("SHA1withRSA", headers.getSignAlgorithm());
        assertEquals(expectedSign(h, "SHA-1"), h.getString("x-sign"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void englishLocalesAreSentAsEn() {
        assertEquals("en", SdkContext.getRequestHeaders().buildHeaders().getString("X-Locale"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void taiwanChineseIsSentAsHongKongChinese() {
        assertEquals("zh_HK", SdkContext.getRequestHeaders().buildHeaders().getString("X-Locale"));
    }
}
