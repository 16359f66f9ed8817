// Stand-in for the Facebook SDK's FacebookSdk: SDK set-up, and the Facebook account of the device
// (the account the Facebook app is signed in with). Nobody is signed in until a test calls
// setSignedInUser; LoginManager signs in only that account and GraphRequest's /me answers it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static String userId;
    private static String userName;
    private static String userEmail;

    private FacebookSdk() {
    }

    /**
     * Nothing to set up: this stand-in needs no app id and no connection to Facebook.
     */
    public static void sdkInitialize(Context context) {
    }

    /**
     * Signs the device's Facebook account in as this user (null id: nobody). name or email may be
     * null when the profile lacks them. Changing the account also ends the app's current session
     * (the current access token).
     */
    public static void setSignedInUser(String id, String name, String email) {
        synchronized (FacebookSdk.class) {
            userId = id;
            userName = name;
            userEmail = email;
        }
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The id of the device's signed-in account, or null (read by LoginManager).
     */
    public static synchronized String getSignedInUserId() {
        return userId;
    }

    static synchronized String getSignedInUserName() {
        return userName;
    }

    static synchronized String getSignedInUserEmail() {
        return userEmail;
    }
}
