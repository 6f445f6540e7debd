/*
 * Runs the SDK end to end from the app's side. It starts the SDK under Robolectric and fills the
 * account. Then one ShopRequest sends a GET and a POST to the URL from the garvevio.url property.
 * parseResponse prints each answer and calls the callback once per response, so a latch of two
 * counts both answers. Nothing is asserted; the run only shows the flow and its output.
 */
package com.garvevio.opensdk.example;

import com.garvevio.opensdk.BossGa;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.Code;
import com.garvevio.opensdk.request.ApiResponse;
import com.garvevio.opensdk.request.BaseRequest;
import com.garvevio.opensdk.request.HttpRequest;
import com.garvevio.opensdk.util.SdkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the calling app under Robolectric:
 * mvn -q test -Dtest=SendExample -Dgarvevio.url=http://127.0.0.1:8080/api
 */
@RunWith(RobolectricTestRunner.class)
public class SendExample {

    /** The app's own request: a GET and a POST, each with two params. */
    static class ShopRequest extends BaseRequest<String> {
        private final String url;

        ShopRequest(String url) {
            this.url = url;
        }

        @Override
        public void start(GarveVioCallback callback) {
            // LinkedHashMap keeps insertion order, so the GET URL ends with
            // ?item=gem+pack&count=3, which is what HttpRequestTest expects for the same params.
            Map<String, Object> query = new LinkedHashMap<>();
            query.put("item", "gem pack");
            query.put("count", 3);
            // No method is set; BaseRequestTest shows that such a request reaches the server as
            // GET.
            send(new HttpRequest.Builder().setUrl(url).setParams(query).build(), callback);

            Map<String, Object> form = new LinkedHashMap<>();
            form.put("order", "A-17");
            form.put("note", "first buy");
            // The POST keeps its URL unchanged and sends order=A-17&note=first+buy as the form
            // body.
            send(new HttpRequest.Builder().setMethod(HttpMethod.POST).setUrl(url).setParams(form).build(),
                    callback);
        }

        @Override
        protected String parseResponse(ApiResponse response, GarveVioCallback callback) {
            System.out.println("parseResponse: code " + response.getCode() + "\n" + response.getBody());
            // Any status other than 200 goes to onFailure, including other 2xx codes.
            if (response.getCode() == Code.SUCCESS_CODE) {
                callback.onSuccess(response.getBody());
            } else {
                callback.onFailure(response.getCode(), response.getBody());
            }
            // The body is returned whether the callback got a success or a failure.
            return response.getBody();
        }
    }

    @Test
    public void sendToTheBackend() throws InterruptedException {
        String url = System.getProperty("garvevio.url", "http://127.0.0.1:8080/api");
        // Must come before the account setters, because init replaces the Account.
        BossGa.createGarveVio(RuntimeEnvironment.getApplication());
        SdkContext.getAccount().setToken("user-token-1");
        SdkContext.getAccount().setPlayId("play-42");

        // Set to two because start sends two requests and each parsed answer counts down once.
        CountDownLatch answers = new CountDownLatch(2);
        new ShopRequest(url).start(new GarveVioCallback() {
            @Override
            public void onSuccess(Object result) {
                System.out.println("callback onSuccess");
                answers.countDown();
            }

            @Override
            public void onFailure(int code, String message) {
                System.out.println("callback onFailure: " + code);
                answers.countDown();
            }
        });
        // Returns once both answers have arrived or after 60 seconds, whichever comes first.
        answers.await(60, TimeUnit.SECONDS);
    }
}
