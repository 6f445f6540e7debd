/*
 * Checks HttpRequest.Builder. GET params move into the URL query, form-encoded in insertion order,
 * with nulls dropped and an existing query kept. Signed device headers are added, and a copy gets
 * its own header map. A POST leaves the URL alone and sends its params as the body through the
 * real HttpClient and a loopback server.
 */
package com.garvevio.opensdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garvevio.opensdk.BossGa;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Before
    public void setUp() {
        BossGa.createGarveVio(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes alternating String keys and values. LinkedHashMap keeps the given order, and the
     * expected URLs and bodies depend on that order.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @Test
    public void builderSetsUrlMethodParamsAndSignedHeadersAndCopies() {
        HttpRequest request = new HttpRequest.Builder()
                .setMethod(BaseRequest.HttpMethod.GET)
                .setUrl("http://127.0.0.1/api")
                .setParams(params("item", "gem pack", "count", 3))
                .build();

        // The space becomes + and the params keep their given order.
        assertEquals("http://127.0.0.1/api?item=gem+pack&count=3", request.getUrl());
        assertEquals(BaseRequest.HttpMethod.GET, request.getMethod());
        // Params are kept as the original objects, so count stays the Integer 3 rather than the
        // text "3".
        assertEquals(3, request.getParams().get("count"));
        assertNotNull(request.getHeader("X-Device-UUID"));
        assertNotNull(request.getHeader("x-sign"));

        HttpRequest copy = new HttpRequest.Builder(request).build();
        // Changes only the copy's header map.
        copy.getHeaders().put("X-Extra", "1");
        assertEquals(request.getUrl(), copy.getUrl());
        assertEquals(request.getHeader("x-sign"), copy.getHeader("x-sign"));
        // The original has no X-Extra, so the copy did not share its header map.
        assertNull(request.getHeader("X-Extra"));
    }

    @Test
    public void getQueryJoinsAnExistingQueryAndSkipsNullValues() {
        HttpRequest request = new HttpRequest.Builder()
                .setUrl("http://127.0.0.1/api?lang=en")
                .setParams(params("missing", null, "q", "a&b"))
                .build();

        // The & inside a value becomes %26. The new pair joins the existing ?lang=en with &, and
        // the null value leaves no trace.
        assertEquals("http://127.0.0.1/api?lang=en&q=a%26b", request.getUrl());
    }

    @Test
    public void postParamsReachTheServerInTheBody() throws Exception {
        HttpServer server = BaseRequestTest.serve(n -> 200);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
            HttpRequest request = new HttpRequest.Builder()
                    .setMethod(BaseRequest.HttpMethod.POST)
                    .setUrl(url)
                    .setParams(params("item", "gem pack", "missing", null, "count", 3))
                    .build();
            BaseRequestTest.RecordingRequest sender = new BaseRequestTest.RecordingRequest();

            sender.send(request, null);

            // A POST leaves the URL unchanged.
            assertEquals(url, request.getUrl());
            // The body lists the non-null params in order, with "gem pack" encoded as gem+pack.
            assertEquals("1 POST /api\nitem=gem+pack&count=3", sender.parsed.get(0).getBody());
        } finally {
            server.stop(0);
        }
    }
}
