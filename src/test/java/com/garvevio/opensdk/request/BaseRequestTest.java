/*
 * Checks BaseRequest.send against a loopback HttpServer. The tests cover five behaviours: the
 * response reaches parseResponse, the completion listener fires once, a 500 is retried, an
 * unreachable host ends with a 504 after four attempts, and a missing client throws. They also
 * check that HttpMethod names round-trip. Each test first reinitialises the SDK, which also
 * installs a fresh HttpClient, so a test that replaces the client does not affect the next one.
 * HttpRequestTest reuses RecordingRequest and serve.
 */
package com.garvevio.opensdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garvevio.opensdk.BossGa;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {
    private HttpServer server;

    /** Records every parseResponse call. */
    static class RecordingRequest extends BaseRequest<ApiResponse> {
        /**
         * CopyOnWriteArrayList because a retried send can call parseResponse on the scheduler
         * thread while the test thread reads the list.
         */
        final List<ApiResponse> parsed = new CopyOnWriteArrayList<>();
        /**
         * Lets tests whose answer arrives later on the scheduler thread wait for the first parse.
         */
        final CountDownLatch parsedOnce = new CountDownLatch(1);

        @Override
        protected ApiResponse parseResponse(ApiResponse response, GarveVioCallback callback) {
            parsed.add(response);
            parsedOnce.countDown();
            return response;
        }

        /**
         * The body is empty because the tests call send directly.
         */
        @Override
        public void start(GarveVioCallback callback) {
        }
    }

    @Before
    public void setUp() {
        BossGa.createGarveVio(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Null when a test started no server, as in the unreachable-port case.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Starts a loopback server that answers the n-th request (from 1) with status(n) and a body of
     * n, the method, the path with query and the request body.
     */
    static HttpServer serve(java.util.function.IntUnaryOperator status) throws IOException {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 takes a free port, and url() reads it back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler handler = exchange -> {
            // hits counts across all requests, so the second request echoes a body that starts
            // with "2 GET /api".
            String echo = hits.incrementAndGet() + " " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI() + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = echo.getBytes(StandardCharsets.UTF_8);
            // The status comes from the hit number. For example, n -> n == 1 ? 500 : 200 answers
            // 500 first and 200 afterwards.
            exchange.sendResponseHeaders(status.applyAsInt(hits.get()), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static HttpRequest get(String url) {
        return new HttpRequest.Builder().setUrl(url).build();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @Test
    public void sendHandsTheResponseToParseResponse() throws IOException {
        server = serve(n -> 200);
        RecordingRequest request = new RecordingRequest();

        // A null callback is acceptable here because RecordingRequest.parseResponse ignores it.
        request.send(get(url()), null);

        // Asserted right after send returns, so this test expects a 200 answer to be parsed on the
        // calling thread before send returns.
        assertEquals(1, request.parsed.size());
        assertEquals(200, request.parsed.get(0).getCode());
        // The first hit has no query and no body, so only its number, method and path are echoed.
        assertEquals("1 GET /api\n", request.parsed.get(0).getBody());
    }

    @Test
    public void completionListenerRunsOnceWhenTheSendEnds() throws IOException {
        server = serve(n -> 200);
        HttpRequest httpRequest = get(url());
        AtomicInteger completions = new AtomicInteger();
        // incrementAndGet is used as the listener, so completions counts every call to it.
        httpRequest.setCompletionListener(completions::incrementAndGet);

        new RecordingRequest().send(httpRequest, null);

        assertTrue(httpRequest.isDone());
        assertEquals(1, completions.get());
        // A second complete() on a finished request must not call the listener again.
        httpRequest.complete();
        assertEquals(1, completions.get());
    }

    @Test
    public void aFailedAttemptIsRetriedAndTheSuccessHandedOn() throws Exception {
        // The first attempt gets 500 and every later attempt gets 200.
        server = serve(n -> n == 1 ? 500 : 200);
        RecordingRequest request = new RecordingRequest();

        request.send(get(url()), null);

        // Waits because the retry runs later on the scheduler, not inside send.
        assertTrue(request.parsedOnce.await(10, TimeUnit.SECONDS));
        assertEquals(1, request.parsed.size());
        assertEquals(200, request.parsed.get(0).getCode());
        // "2 GET" proves the parsed body came from the second hit, so the 500 never reached
        // parseResponse.
        assertTrue(request.parsed.get(0).getBody().startsWith("2 GET"));
    }

    @Test
    public void anUnreachableServerEndsIn504AfterFourAttempts() throws Exception {
        int closedPort;
        // Binding to port 0 and closing at once leaves a port that most likely refuses
        // connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AtomicInteger attempts = new AtomicInteger();
        // A counting wrapper around the real execute. It stays installed only until the next setUp
        // reinitialises the SDK.
        BaseRequest.setHttpClient(new HttpClient() {
            @Override
            public ApiResponse execute(HttpRequest request) throws IOException {
                attempts.incrementAndGet();
                return super.execute(request);
            }
        });
        HttpRequest httpRequest = get("http://127.0.0.1:" + closedPort + "/api");
        CountDownLatch completed = new CountDownLatch(1);
        httpRequest.setCompletionListener(completed::countDown);
        RecordingRequest request = new RecordingRequest();

        request.send(httpRequest, null);

        // Waits on the completion listener, which fires only when the whole send has ended.
        assertTrue(completed.await(30, TimeUnit.SECONDS));
        // Expects the first attempt plus three retries.
        assertEquals(4, attempts.get());
        assertEquals(1, request.parsed.size());
        // Expects the failed send to reach parseResponse once as a 504 response, since no attempt
        // got any status from the server.
        assertEquals(504, request.parsed.get(0).getCode());
    }

    @Test
    public void sendBeforeTheClientIsSetThrows() {
        // A null client stands for an SDK whose createGarveVio never installed one.
        BaseRequest.setHttpClient(null);

        assertThrows(IllegalStateException.class,
                () -> new RecordingRequest().send(get("http://127.0.0.1:1/api"), null));
    }

    @Test
    public void methodNamesRoundTripAndUnknownNamesThrow() {
        for (BaseRequest.HttpMethod method : BaseRequest.HttpMethod.values()) {
            assertEquals(method, BaseRequest.HttpMethod.fromName(method.toString()));
        }
        assertEquals("POST", BaseRequest.HttpMethod.POST.toString());
        // fromName is case-sensitive: "get" does not match GET and throws.
        assertThrows(IllegalArgumentException.class, () -> BaseRequest.HttpMethod.fromName("get"));
    }
}
