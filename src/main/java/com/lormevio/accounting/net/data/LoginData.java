/*
 * Holds what a login answer carries: an appId, an accessToken and the logged-in user, read through
 * getters only.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.db.User;

public class LoginData {
    private String appId;
    private String accessToken;
    private User user;

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }
}
