/*
 * Signs the user in either with email and password or through Facebook. onCreate initialises the
 * Facebook SDK, then registers a callback that hands a successful login's access token to
 * FacebookHandler. The Facebook screen reports back through onActivityResult, so that method must
 * forward every result to the same CallbackManager. The email path checks both fields in onSignIn
 * before calling AnaaraHandler.login, and the public View-taking methods serve as click handlers.
 */
package net.renvivex.android.anaara;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.handler.FacebookHandler;

/**
 * Sign-in screen: a system account (email and password) or Facebook. A successful sign-in opens
 * MainActivity and finishes this screen, through AnaaraHandler.login, which casts its context to
 * this activity.
 */
public class LoginActivity extends AppCompatActivity {

    private Resources mResources;
    private EditText mEmailText;
    private EditText mPasswordText;
    /**
     * Created once in onCreate and kept for the activity's life, because results must reach the
     * same instance the LoginManager callback was registered with.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialise Facebook API before the login manager is used
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);

        mResources = getResources();

        mEmailText = (EditText) findViewById(R.id.login_email);
        mPasswordText = (EditText) findViewById(R.id.login_password);

        // Facebook login results come back through onActivityResult into this callback manager
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Fetch the Facebook profile, which then signs in to the backend
                new FacebookHandler(LoginActivity.this).getFacebookProfile(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(getClass().getName(), "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException exp) {
                Log.e(getClass().getName(), exp.getMessage());
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the registered FacebookCallback would never receive the login
        // outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle action of sign in button click to log in with the system account
     */
    public void onSignIn(View view) {

        // Text is taken as typed, without trimming, so a field holding only spaces counts as
        // filled.
        String email = mEmailText.getText().toString();
        String password = mPasswordText.getText().toString();

        // Set error in every empty input field, send nothing
        if (email.isEmpty()) {
            mEmailText.setError(mResources.getString(R.string.field_empty));
        }
        if (password.isEmpty()) {
            mPasswordText.setError(mResources.getString(R.string.field_empty));
        }

        // A request goes out only when both fields are filled; otherwise the errors just set are
        // the only feedback.
        if (!email.isEmpty() && !password.isEmpty()) {
            // The system sign-in has no name field. An empty name is left out of the form but
            // still sends the user to MainActivity, where a null name would open SignUpActivity.
            new AnaaraHandler(this).login(null, password, "", email, AnaaraHandler.LOGIN_TYPE_SYSTEM, null);
        }

    }

    /**
     * Handle action of sign up button click to open the sign up screen
     */
    public void onSignUp(View view) {
        // Sign-up opens on top of this screen without finishing it, so pressing back returns here.
        Intent signupIntent = new Intent(this, SignUpActivity.class);
        startActivity(signupIntent);
    }

    /**
     * Handle action of Facebook button click to log in with Facebook
     */
    public void onFacebookSignIn(View view) {
        // Asks only for the public profile and email read permissions. The outcome arrives later,
        // through onActivityResult and the callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

}
