// Stand-in for the Facebook SDK's LoginManager: signs the app in with the device's Facebook
// account. logInWithReadPermissions succeeds only when a device account is signed in
// (FacebookSdk.setSignedInUser): it gives a new AccessToken for that account, which becomes the
// current token, to the registered callback's onSuccess; with no account it calls onCancel. The
// callback runs on the main looper, as after the Facebook login screen closes.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.security.SecureRandom;
import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callbackManager is ignored, while in the SDK login results reach this callback only
        // through it.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> loginCallback;
        synchronized (this) {
            loginCallback = callback;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String userId = FacebookSdk.getSignedInUserId();
                if (userId == null) {
                    if (loginCallback != null) {
                        loginCallback.onCancel();
                    }
                    return;
                }
                // The permissions are ignored and the random token records none, whereas the SDK's
                // token lists granted and declined permissions.
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                AccessToken accessToken = new AccessToken(
                        Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), userId);
                AccessToken.setCurrentAccessToken(accessToken);
                if (loginCallback != null) {
                    loginCallback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    /**
     * Ends the app's Facebook session (the current access token); the device account stays signed
     * in.
     */
    public void logOut() {
        // The SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
