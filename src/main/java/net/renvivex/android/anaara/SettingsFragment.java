/*
 * A settings screen built from a profile and a notification preference resource that acts on edits
 * as they are saved. The token and email come from the fragment arguments in onCreate and are
 * passed on with each action. Turning notifications on starts RegistrationIntentService. Turning
 * them off sends the stored GCM token to AnaaraHandler, and editing the profile name sends the new
 * name to it. The change listener is registered in onResume and removed in onPause, so edits are
 * acted on only while the fragment is resumed.
 */
package net.renvivex.android.anaara;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.service.RegistrationIntentService;
import net.renvivex.android.anaara.util.DeviceUtils;

public class SettingsFragment
        extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String KEY_PREF_ENABLE_NOTIFICATIONS = "notifications_enable";
    private static final String KEY_PREF_EDIT_PROF_NAME = "edit_profile_name";

    /**
     * Both stay null when the fragment has no arguments, and are then passed on as null.
     */
    private String mToken;
    private String mEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_profile);
        addPreferencesFromResource(R.xml.pref_notification);

        if (getArguments() != null) {
            mToken = getArguments().getString("token");
            mEmail = getArguments().getString("user_email");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for key changes while paused
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(KEY_PREF_ENABLE_NOTIFICATIONS)) {
            // When this check fails, the new preference value is still saved but nothing is
            // registered or unregistered.
            if (DeviceUtils.checkPlayServices(getActivity())) {
                // Start IntentService to register this application with GCM.
                if (sharedPreferences.getBoolean(key, false)) {
                    Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
                    intent.putExtra("token", mToken);
                    intent.putExtra("user_email", mEmail);
                    getActivity().startService(intent);
                } else {
                    // An empty string is sent when no token has been stored under this key.
                    String token = sharedPreferences.getString("gcm_token", "");
                    AnaaraHandler handler = new AnaaraHandler(getActivity());
                    handler.registerGcmToken(mToken, mEmail, token, true);
                }
            }
        } else if (key.equals(KEY_PREF_EDIT_PROF_NAME)) {
            // Update display name
            String name = sharedPreferences.getString(key, "");
            AnaaraHandler handler = new AnaaraHandler(getActivity());
            handler.updateUserInfo(mToken, name);
        }
    }
}
