/*
 * Opens the settings screen for the current account. onCreate resolves the token and email,
 * preferring intent extras and falling back to the private preference file. It then passes them as
 * arguments to a SettingsFragment placed in the settings container.
 */
package net.renvivex.android.anaara;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Hosts SettingsFragment (a framework PreferenceFragment) with the token and user email, taken
 * from the intent extras when given, else from the preference file where login stored them.
 */
public class SettingsActivity extends AppCompatActivity {

    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The file name comes from a string resource, so it must match the name used where login
        // wrote these keys.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Most screens open settings without extras, so fall back to the stored login
        String token = getIntent().getStringExtra("token");
        String email = getIntent().getStringExtra("user_email");
        // Each value falls back on its own, so an intent carrying only the token still gets the
        // stored email.
        if (token == null) {
            // A value found in neither place reaches the fragment's arguments as null.
            token = sharedPref.getString("token", null);
        }
        if (email == null) {
            email = sharedPref.getString("user_email", null);
        }

        Bundle args = new Bundle();
        args.putString("token", token);
        args.putString("user_email", email);

        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.setArguments(args);

        // SettingsFragment is a framework fragment, so the framework fragment manager hosts it
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_container, settingsFragment).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
