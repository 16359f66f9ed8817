/*
 * Work runs on the IntentService worker thread, so the blocking token request and the backend call
 * stay off the main thread. The service first takes the session token and email from the extras,
 * falling back to the stored user preferences for each value separately. It then fetches the push
 * token, stores it, and only after that asks AnaaraHandler to register it.
 */
package net.renvivex.android.anaara.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.renvivex.android.anaara.R;
import net.renvivex.android.anaara.handler.AnaaraHandler;

/**
 * Gets the push token and registers it with the backend for the signed-in user. The token is kept
 * as gcm_token in the default preferences, where the settings screen reads it to unregister.
 * Started with the user's token and email as extras; a token refresh starts it without them, and
 * then the signed-in user's stored values are used.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is the user's own preference file, kept apart from the default preferences that
        // receive gcm_token below.
        SharedPreferences userPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String token = intent.getStringExtra(AnaaraHandler.ARG_TOKEN);
        String email = intent.getStringExtra(AnaaraHandler.ARG_USER_EMAIL);
        // Each value falls back on its own, so an intent carrying only a token still takes the
        // email from the preferences; both can end up null when nothing is stored.
        if (token == null) {
            token = userPref.getString(AnaaraHandler.ARG_TOKEN, null);
        }
        if (email == null) {
            email = userPref.getString(AnaaraHandler.ARG_USER_EMAIL, null);
        }

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // A blocking network call, which is acceptable here because onHandleIntent runs on a
            // worker thread.
            String gcmToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + gcmToken);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // commit() writes synchronously, so the push token is on disk before the backend call
            // starts.
            sharedPreferences.edit().putString(AnaaraHandler.GCM_TOKEN, gcmToken).commit();

            new AnaaraHandler(this).registerGcmToken(token, email, gcmToken, false);
        } catch (IOException e) {
            // Only the token fetch throws IOException here, so a failure is logged and ends the
            // run with nothing stored or registered.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
