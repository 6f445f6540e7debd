/*
 * Base class for SDK requests that sends an HttpRequest through a shared HttpClient and retries
 * failures with exponential backoff. The send method picks a randomized first delay and calls
 * sendWithRetry. Each attempt either passes a success response to the subclass's parseResponse or
 * schedules the next attempt on the TaskScheduler with double the delay. Once attempts run out,
 * the last response goes to parseResponse anyway, and the request is then marked complete.
 * setHttpClient must be called before any send, because the client is held in one static field
 * shared by all requests.
 */
package com.garvevio.opensdk.request;

import android.os.Build;

import com.garvevio.opensdk.TaskScheduler;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.Code;
import com.garvevio.opensdk.util.Logger;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract the basic request's behaviour here.
 * <p/>
 * Add Retry and increase delay policy.
 */
public abstract class BaseRequest<Response> {
    private static final String TAG = "g";

    /**
     * Names each pool thread with a counter starting at 1, so the first thread ends in -thread-1
     * and the next in -thread-2.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "BossGaRequest.NETWORK_EXECUTOR-thread-" + threadCount.getAndIncrement());
        }
    };
    private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors the pool keeps 9 core threads and can grow to 17.
     */
    private final static int CORE_POOL_SIZE = CPU_COUNT * 2 + 1;
    private final static int MAX_POOL_SIZE = CPU_COUNT * 2 * 2 + 1;
    /**
     * The work queue holds up to 128 tasks, so threads beyond the core count start only once the
     * queue is full. Under ThreadPoolExecutor's default rejection policy, a task arriving when all
     * max threads are busy and the queue is full throws RejectedExecutionException.
     */
    static final ExecutorService NETWORK_EXECUTOR = createExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128), THREAD_FACTORY);

    //region Actions
    protected final String actionAuth = "action_auth";
    protected final String actionPurchases = "action_purchases";
    protected final String actionPurchasesConsume = "action_purchases_consume";
    protected final String actionPaymentUrl = "action_payment_url";
    protected final String actionConsumedProducts = "action_consumed_products";
    protected final String verifyGame = "verify_game";
    protected final String checkToken = "check_token";
    protected final String productsAction = "get_products";
    protected final String actionPurchasedRecords = "action_purchased_records";
    protected final String actionPostClientInfo = "action_post_client_info";
    //endregion

    // region http configs

    // Exponential backoff initial delay.
    private static long initialRetryDelay = 1000;

    // Retry limit for each request.
    private int retryLimit = 3;

    /**
     * Set through setHttpClient and shared by every request; it stays null until then.
     */
    private static HttpClient httpClient = null;

    /**
     * Fails fast with IllegalStateException instead of letting a request run without a client.
     */
    private static HttpClient getHttpClient() {
        if (httpClient == null) {
            throw new IllegalStateException("Can't send BossGa HTTPS request before BossGa.createGarveVio()");
        }
        return httpClient;
    }

    private static ThreadPoolExecutor createExecutor(int corePoolSize, int maxPoolSize,
                                                     long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                                     ThreadFactory threadFactory) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                keepAliveTime, unit, workQueue, threadFactory);
        // allowCoreThreadTimeOut exists only from API level 9; with it, idle core threads also end
        // after the one second keep-alive, so the pool can shrink to zero threads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    public enum HttpMethod {
        GET, POST, PUT, DELETE;

        /**
         * Matching is exact and case-sensitive, so "get" throws IllegalArgumentException, and a
         * null name throws NullPointerException from the string switch.
         */
        public static HttpMethod fromName(String name) {
            switch (name) {
                case "GET":
                    return GET;
                case "POST":
                    return POST;
                case "PUT":
                    return PUT;
                case "DELETE":
                    return DELETE;
            }
            throw new IllegalArgumentException("Invalid http method: <" + name + ">");
        }

        @Override
        public String toString() {
            switch (this) {
                case GET:
                    return "GET";
                case POST:
                    return "POST";
                case PUT:
                    return "PUT";
                case DELETE:
                    return "DELETE";
            }
            throw new IllegalArgumentException("Invalid http method: <" + this + ">");
        }
    }

    public BaseRequest() {
    }

    /**
     * Overwritten by send with the callback of the latest call.
     */
    GarveVioCallback callback;

    public static void setHttpClient(HttpClient client) {
        httpClient = client;
    }

    /**
     * retryCount starts at 0, so with retryLimit 3 a failing request is tried 4 times. It waits
     * delay, 2×delay and 4×delay before the retries (for example 1500, 3000 and 6000 ms), and the
     * fourth failure is handed to parseResponse. Being synchronized on the request object,
     * attempts of one instance do not run at the same time.
     */
    private synchronized void sendWithRetry(final HttpClient client,
                                            final HttpRequest request,
                                            final int retryCount,
                                            final long delay,
                                            final GarveVioCallback callback) {

        // A fresh response is prepared so that an IOException still leaves an object to mark with
        // code 504 and then retry or report.
        ApiResponse response = new ApiResponse();
        try {
            response = client.execute(request);
        } catch (IOException e) {
            e.printStackTrace();
            response.setCode(504);
        }

        // Any code other than Code.SUCCESS_CODE counts as a failure and is retried, not only the
        // 504 set for an IOException.
        if (response.getCode() == Code.SUCCESS_CODE) {
            parseResponse(response, callback);
            // complete runs the request's completion listener at most once, after parsing.
            request.complete();
        } else {
            Logger.debug("Retries count: " + retryCount);
            if (retryCount < retryLimit) {
                // The retry runs later on the TaskScheduler rather than sleeping on the current
                // thread.
                TaskScheduler.getScheduler().schedule(new Runnable() {
                    @Override
                    public void run() {
                        sendWithRetry(client, request, retryCount + 1, delay * 2, callback);
                    }
                }, delay, TimeUnit.MILLISECONDS);
            } else {
                // Once retries run out, the failed response still goes to the subclass, so it sees
                // the final failure too.
                parseResponse(response, callback);
                request.complete();
            }
        }
    }

    /**
     * Receives either a success response or the last failed one, together with the callback passed
     * to send.
     */
    protected abstract Response parseResponse(final ApiResponse response, GarveVioCallback callback);

    public abstract void start(GarveVioCallback callback);

    public void send(final HttpRequest request, GarveVioCallback callback) {
        this.callback = callback;
        // The first delay is randomized between 1000 and just under 2000 ms; a Math.random() of
        // 0.5 gives 1500 ms, and each retry doubles it.
        long delay = BaseRequest.initialRetryDelay + (long) (BaseRequest.initialRetryDelay * Math.random());
        sendWithRetry(getHttpClient(), request, 0, delay, callback);
    }
}
