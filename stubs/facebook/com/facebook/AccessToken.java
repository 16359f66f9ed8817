// Stand-in for the Facebook SDK's AccessToken: a user's token for the Graph API, and the app's
// current token (set by a successful login, cleared by LoginManager.logOut).
package com.facebook;

public final class AccessToken {

    /**
     * Memory only; the SDK persists the current token across app restarts.
     */
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
