package net.renvivex.android.anaara;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts a ProfileFragment and forwards the launch extras to it under the same keys.
 */
public class ProfileActivity extends AppCompatActivity {
    private String mToken;
    private String mUserId;
    private String mTypeParam;
    private String mTypeParamVal;
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Get the action bar
        mActionBar = this.getSupportActionBar();
        if (mActionBar != null) {
            // Display the back navigation to the user
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Get account details
        if (getIntent().getExtras() != null) {
            mToken = getIntent().getExtras().getString("token");
            mUserId = getIntent().getExtras().getString("user_id");
            mTypeParam = getIntent().getExtras().getString("param_type");
            // getString yields null if this extra was stored as another type.
            mTypeParamVal = getIntent().getExtras().getString("param_type_val");

            // Send account details to the profile fragment
            Bundle arguments = new Bundle();
            arguments.putString("token", mToken);
            arguments.putString("user_id", mUserId);
            arguments.putString("param_type", mTypeParam);
            arguments.putString("param_type_val", mTypeParamVal);

            // Create a profile fragment
            ProfileFragment profileFragment = new ProfileFragment();
            profileFragment.setArguments(arguments);

            // Add the fragment to its container
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace, not add. When the activity is recreated and onCreate runs again, the
            // restored fragment is swapped for a fresh one instead of being stacked under it.
            fragmentManager.beginTransaction()
                    .replace(R.id.profile_container, profileFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;

            case android.R.id.home:
                // Redirect user to the previous activity in the back stack
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Returning true marks the settings and home items as handled.
        return true;
    }
}
