package net.renvivex.android.anaara;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.TokenResponse;
import net.renvivex.android.anaara.util.DeviceUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LauncherActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Preference key that reads as false when absent, so a fresh install counts as a first run.
     */
    private static final String NOT_FIRST_RUN = "not_first_run";
    private String apik;
    private Resources mResources;
    private SharedPreferences mSharedPref;
    private GoogleApiClient mGoogleApiClient;
    private Toast connectionToast;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = getResources();
        connectionToast = Toast.makeText(this, mResources.getString(R.string.error_no_connection), Toast.LENGTH_LONG);

        // Initialise Facebook API
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_launcher);

        TextView copyrightText = (TextView) findViewById(R.id.copyright_text);
        // Appends a space and the current four-digit year to the text from the layout.
        String copyright = copyrightText.getText() + " " + new GregorianCalendar().get(Calendar.YEAR);
        copyrightText.setText(copyright);

        mResources = getResources();
        apik = mResources.getString(R.string.apik);

        // Gather preferences
        mSharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Check if user has logged in before
        boolean isLoggedIn = mSharedPref.getBoolean("logged_in", false);

        // Create an instance of GoogleAPIClient with location services
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Runs last in onCreate, after the preferences and the API client exist. A stored login is
        // renewed from onConnected instead: a refused renewal logs out, which needs a connected
        // client.
        if (!isLoggedIn) {
            startMainActivity(isLoggedIn);
        }

    }

    /**
     * Decide where to send the user to the login or the main activity
     */
    private void startMainActivity(boolean isLoggedIn) {

        // Check if login information are found in memory
        if(isLoggedIn) {
            // Both read as null if missing, even when "logged_in" is true.
            String token = mSharedPref.getString("token", null);
            String userEmail = mSharedPref.getString("user_email", null);

            renewToken(token, userEmail);

        } else {

            // Logged in before flag not found, send user to login
            Intent loginIntent = new Intent(this, LoginActivity.class);
            // The launcher is not finished here, so Back from login returns to it.
            startActivity(loginIntent);

        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Track if first run every time on start
        trackFirstRun();

        // Connect to the API client if the device is online
        if ((DeviceUtils.isConnectionAvailable(this)) && (!mGoogleApiClient.isConnected())
                && (!mGoogleApiClient.isConnecting())) {
            // Connects only when online and not already connected or connecting. Offline, the
            // client stays disconnected until a later onStart.
            mGoogleApiClient.connect();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if the device has internet connection
        if (!DeviceUtils.isConnectionAvailable(this)) {
            // onResume follows every onStart and every return to the foreground, so the toast
            // repeats each time the screen comes back offline.
            connectionToast.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();
    }

    /**
     * Once connected, a stored login is renewed. The other two callbacks do not act.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (mSharedPref.getBoolean("logged_in", false)) {
            startMainActivity(true);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_launcher, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The settings item is consumed without doing anything, unlike in the other activities.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Method to connect to backend and renew the auth token
     *
     * @param token  The current token obtained by the used on login
     * @param email  email address
     */
    private void renewToken(String token, String email){

        // Send POST request to server for auth token renewal
        RequestBody formBody = new FormBody.Builder()
                .add("apik", apik)
                .add("token", token)
                .add("email", email)
                .add("device", "android")
                .build();

        Request request = new Request.Builder()
                .tag("tag_renew_token")
                .url("https://backend.example/api/token-renew")
                .post(formBody)
                .build();

        // enqueue runs the request on an OkHttp background thread, and the callbacks below run on
        // that thread as well.
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException exp) {
                // A network failure is only logged. The user stays on the launcher and nothing
                // else is started.
                Log.e(getClass().getName(), String.valueOf(exp));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Every non-2xx status goes to the outer else branch, which logs out and opens
                // login.
                if(response.isSuccessful()) {

                    // Reading the body can throw IOException. The catch handles that like a
                    // rejected renewal.
                    try {

                        if (response.isSuccessful()) {

                            // Parse response body to TokenResponse object using gson
                            TokenResponse tokenResponse = gson.fromJson(response.body().string(), TokenResponse.class);
                            onTokenRenewed(tokenResponse);

                        } else if (response.code() == 403) {

                            // Token authentication failed, log user out and redirect to login
                            Log.d(getClass().getName(), "Response failed: " + response);
                            new AnaaraHandler(LauncherActivity.this).logout(mGoogleApiClient);
                            // Finishing before starting login keeps Back from returning to the
                            // launcher.
                            finish();
                            Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                            startActivity(loginIntent);

                        } else {
                            // Response did not fail because of authentication failure
                            // Logout user and redirect to the login activity
                            Log.d(getClass().getName(), "Response failed: " + response);
                            new AnaaraHandler(LauncherActivity.this).logout(mGoogleApiClient);
                            finish();
                            Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                            startActivity(loginIntent);

                        }

                    } catch (IOException e) {
                        // Log out user and redirect to the login activity
                        Log.e(getClass().getName(), "Unexpected code " + response);
                        new AnaaraHandler(LauncherActivity.this).logout(mGoogleApiClient);
                        finish();
                        Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }

                } else {

                    // Token Renewal was unsuccessful, log out user and redirect to the login activity
                    response.close();
                    new AnaaraHandler(LauncherActivity.this).logout(mGoogleApiClient);
                    finish();
                    Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                    startActivity(loginIntent);

                }
            }
        });
    }

    /**
     * Called if user's token has been successfully renewed
     *
     * @param tokenResponse the JSON string response wrapped in a TokenResponse object
     */
    private void onTokenRenewed(TokenResponse tokenResponse){

        // getCredentials() must be non-null. A null or empty token leaves the user on the launcher
        // with nothing started.
        if ((tokenResponse.getCredentials().getToken() != null) &&
                (!tokenResponse.getCredentials().getToken().isEmpty())) {

            // Get token from the JSON response
            String token = tokenResponse.getCredentials().getToken();

            // Store the new token to the preferences
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString("token", token);
            // commit is synchronous, so the new token is stored before MainActivity starts.
            editor.commit();

            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);

        }
    }

    /**
     * Sends the first-run analytics event once per install. It is called from every onStart, but
     * fires only while the flag is false.
     */
    private void trackFirstRun() {

        boolean isNotFirstRun = mSharedPref.getBoolean(NOT_FIRST_RUN, false);

        if(!isNotFirstRun) {
            new AnaaraHandler(this).sendAnalyticsEvent(R.string.category_app_run, R.string.event_first_run);

            // Send flag value as TRUE to not-first-run key after first run
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putBoolean(NOT_FIRST_RUN, true);
            // The flag is written after the event is sent. If the process dies between the two
            // steps, the event is sent again on the next start.
            editor.commit();
        }
    }

}
