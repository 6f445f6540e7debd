/*
 * A plain mutable pair that HttpClient.execute fills. The code is 0 and the body null until set,
 * and execute always sets both before it returns.
 */
package com.garvevio.opensdk.request;

/**
 * The HTTP status code and body text of one exchange.
 */
public class ApiResponse {
    private int code;
    private String body;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
