/*
 * Collects email, password and name for a new account, or only a name when the launching intent
 * marks a profile completion, and passes the values to AnaaraHandler. onCreate reads the intent
 * extras once into mIsUpdate, mToken and mEmail and hides the fields that are not needed.
 * onSignUp, the button handler, later branches on the same flag, so the flag must be set before
 * any click can arrive. Empty fields get an inline error and no request is made.
 */
package net.renvivex.android.anaara;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import net.renvivex.android.anaara.handler.AnaaraHandler;

/**
 * Sign-up screen for a system account (email, password and name). When opened by
 * AnaaraHandler.login with URL_BLINK_UPDATE_USER under "sections_URL" (a sign-in that came without
 * a name), it only asks for the name and completes the profile with the token and email from the
 * extras. The handler finishes this screen on success.
 */
public class SignUpActivity extends AppCompatActivity {

    private ActionBar mActionBar;
    private Resources mResources;
    private EditText mEmailText;
    private EditText mPasswordText;
    private EditText mNameText;
    /**
     * True when the screen completes the profile of a signed-in user instead of registering one.
     */
    private boolean mIsUpdate;
    /**
     * Token and email from the extras, used only in update mode; both stay null when the intent
     * has no extras.
     */
    private String mToken, mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // getSupportActionBar returns null when the theme has no action bar, so the back arrow is
        // only set up when one exists.
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mResources = getResources();

        mEmailText = (EditText) findViewById(R.id.sign_up_email);
        mPasswordText = (EditText) findViewById(R.id.sign_up_password);
        mNameText = (EditText) findViewById(R.id.sign_up_name);

        // Check whether login sent the user here to complete the profile
        if (getIntent().getExtras() != null) {
            // Calling equals on the constant makes a missing or null sections URL give false
            // rather than throw.
            mIsUpdate = AnaaraHandler.URL_BLINK_UPDATE_USER.equals(
                    getIntent().getExtras().getString(AnaaraHandler.ARG_SECTIONS_URL));
            mToken = getIntent().getExtras().getString(AnaaraHandler.ARG_TOKEN);
            mEmail = getIntent().getExtras().getString(AnaaraHandler.ARG_USER_EMAIL);
        }

        // Only the name is asked for when completing the profile
        if (mIsUpdate) {
            // GONE rather than INVISIBLE also frees their layout space, so the name field stands
            // alone.
            mEmailText.setVisibility(View.GONE);
            mPasswordText.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes this screen and returns to whatever started it; it does not
        // navigate to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle action of sign up button click to register the user or complete the profile
     */
    public void onSignUp(View view) {

        // The text is not trimmed, so a name of only spaces passes the empty check.
        String name = mNameText.getText().toString();

        if (mIsUpdate) {

            // In update mode only the name is checked, because email and password are hidden; the
            // token and email from the extras are passed on without any check.
            if (name.isEmpty()) {
                mNameText.setError(mResources.getString(R.string.field_empty));
            } else {
                new AnaaraHandler(this).updateUser(mToken, mEmail, name);
            }

        } else {

            String email = mEmailText.getText().toString();
            String password = mPasswordText.getText().toString();

            // Set error in every empty input field, send nothing
            if (email.isEmpty()) {
                mEmailText.setError(mResources.getString(R.string.field_empty));
            }
            if (password.isEmpty()) {
                mPasswordText.setError(mResources.getString(R.string.field_empty));
            }
            if (name.isEmpty()) {
                mNameText.setError(mResources.getString(R.string.field_empty));
            }

            // All three fields are tested again so that each empty field gets its error from a
            // single click before anything is sent; for example, an empty email and an empty name
            // show two errors and make no request.
            if (!email.isEmpty() && !password.isEmpty() && !name.isEmpty()) {
                new AnaaraHandler(this).registerUser(email, password, name);
            }

        }

    }

}
