/*
 * Turns an HttpRequest into one HttpURLConnection round trip. It sets the method and every header,
 * writes the params as a form body only for POST and PUT, then reads the status and the whole body
 * as text. Statuses below 400 are read from the normal stream and all others from the error
 * stream, and a missing stream becomes an empty body. The finally block disconnects the connection
 * even when writing or reading throws.
 */
package com.garvevio.opensdk.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Performs one HTTP exchange for an HttpRequest. A connection that fails throws IOException.
 */
public class HttpClient {

    public ApiResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            BaseRequest.HttpMethod method = request.getMethod();
            // The enum's toString must give the exact HTTP verb. BaseRequestTest expects
            // POST.toString() to be "POST".
            connection.setRequestMethod(method.toString());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // GET and the other methods send no body. HttpRequestTest expects GET params to be in
            // the URL already, while a POST keeps its URL and its params arrive here.
            if ((method == BaseRequest.HttpMethod.POST || method == BaseRequest.HttpMethod.PUT)
                    && request.getParams() != null) {
                // This is set after the header loop, so it replaces any Content-Type the request
                // carried.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(formEncode(request.getParams()).getBytes(StandardCharsets.UTF_8));
                }
            }

            ApiResponse response = new ApiResponse();
            response.setCode(connection.getResponseCode());
            // For example, 404 is at or above HTTP_BAD_REQUEST (400), so its text comes from
            // getErrorStream, which can be null when the server sent no body.
            InputStream in = response.getCode() < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            response.setBody(in == null ? "" : readAll(in));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * key=value pairs joined with &, values URL-encoded in UTF-8 as the GET query is; nulls are
     * skipped.
     */
    private static String formEncode(Map<String, Object> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Example: {item=gem pack, missing=null, count=3} gives item=gem+pack&count=3. A null
            // value writes neither its key nor a separator.
            if (entry.getValue() == null) {
                continue;
            }
            // The & goes only before a pair that follows another, so skipped nulls never leave a
            // stray separator.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return body.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        // The stream handed in is closed here whether reading ends or fails; execute itself only
        // disconnects.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        }
    }
}
