/*
 * Describes one HTTP call plus a one-shot completion flag. The Builder collects the URL, method,
 * headers and parameters, and build hands them to an HttpRequest. Setting the URL also merges the
 * device headers from SdkContext's RequestHeaders. Setting parameters on a GET request appends
 * them to the URL as a query string, so setMethod and setUrl must come before setParams.
 * BaseRequest calls complete after the response is parsed, which fires the listener registered
 * with setCompletionListener.
 */
package com.garvevio.opensdk.request;

import android.os.Bundle;

import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkContext;
import com.garvevio.opensdk.util.ValueUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A class that stores all the information necessary to perform an HTTP request.
 */
public class HttpRequest {

    private final String url;
    private final BaseRequest.HttpMethod method;
    private final Map<String, String> headers;
    private final Map<String, Object> params;
    private boolean done;

    private Runnable completionListener;
    private final Object lock = new Object();

    /**
     * The maps are taken by reference, so later changes to the builder's header or parameter map
     * show up in the built request.
     */
    protected HttpRequest(Builder builder) {
        url = builder.url;
        method = builder.method;
        headers = builder.headers;
        params = builder.params;
        // A request built from one that is already done stays done, so its complete will not run a
        // listener.
        done = builder.done;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    /**
     * Marks the request as done and runs the completion listener, at most once.
     */
    public void complete() {
        // The listener runs while the lock is held, and the done check keeps a second or
        // concurrent call from running it again.
        synchronized (lock) {
            if (!done) {
                done = true;
                if (completionListener != null) {
                    completionListener.run();
                }
            }
        }
    }

    /**
     * Registers a listener to be called when this request is being completed.
     */
    public void setCompletionListener(Runnable listener) {
        // Only a listener set before complete is called will run; one set afterwards is never
        // invoked.
        this.completionListener = listener;
    }

    /**
     * Returns the headers for this request.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public BaseRequest.HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Builder for an HTTP request.
     */
    public static class Builder {
        protected String url;
        protected BaseRequest.HttpMethod method;
        protected Map<String, Object> params;
        protected Map<String, String> headers;
        protected boolean done;

        /**
         * Defaults to GET with an empty header map; params stays null until setParams.
         */
        public Builder() {
            headers = new HashMap<>();
            method = BaseRequest.HttpMethod.GET;
        }

        /**
         * Headers are copied into a new map, but the params map is shared with the source request.
         */
        public Builder(HttpRequest src) {
            this.url = src.url;
            this.method = src.method;
            this.headers = new HashMap<>(src.headers);
            this.params = src.params;
            this.done = src.done;
        }

        /**
         * Each call builds the bundle anew, so a fresh timestamp and signature are taken, and the
         * values replace earlier ones under the same keys.
         */
        private void addDeviceHeaders() {
            Bundle deviceHeaders = SdkContext.getRequestHeaders().buildHeaders();
            if (deviceHeaders != null) {
                for (String key : deviceHeaders.keySet()) {
                    headers.put(key, ValueUtils.asString(deviceHeaders.get(key)));
                }
            }
        }

        public Builder setMethod(BaseRequest.HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            // Device headers are added whenever a URL is set; a request built without setUrl
            // carries none of them.
            addDeviceHeaders();
            return this;
        }

        public Builder setParams(Map<String, Object> params) {
            this.params = params;

            if ("GET".equals(method.toString()) && params != null) {
                Logger.debug("url  = " + url);
                if (url != null && params.size() > 0) {
                    url += url.contains("?") ? "&" : "?";

                    StringBuilder query = new StringBuilder();
                    boolean first = true;
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        if (entry.getValue() == null) {
                            continue;
                        }
                        query.append((first ? "" : "&") + entry.getKey() + "=");
                        try {
                            query.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            query.append(ValueUtils.asString(entry.getValue()));
                        }
                        first = false;
                    }
                    url += query.toString();
                }
            }
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
