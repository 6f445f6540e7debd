/*
 * A mutable holder for the token and play id. SdkContext.init makes a new, empty one each time, so
 * set both values after createGarveVio; until then they read as null.
 */
package com.garvevio.opensdk.common.model;

/**
 * The signed-in user, set by the app; sent as X-User-Token and x-play-id.
 */
public class Account {
    private String token;
    private String playId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPlayId() {
        return playId;
    }

    public void setPlayId(String playId) {
        this.playId = playId;
    }
}
