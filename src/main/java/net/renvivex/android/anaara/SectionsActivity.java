/*
 * Hosts a SectionsFragment under an action bar with back navigation and a settings menu. onCreate
 * copies the token, user id, sections URL and three flags from the launching intent into the
 * fragment's arguments and places the fragment in its container. The section name is used only as
 * the action bar title. Without intent extras, no fragment is added and the title stays unchanged.
 */
package net.renvivex.android.anaara;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class SectionsActivity extends AppCompatActivity {
    private static final String SCREEN_SECTIONS = "SectionsScreen";

    private ActionBar mActionBar;
    private String mSectionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sections);

        // Get sections details
        if (getIntent().getExtras() != null) {
            Bundle arguments = new Bundle();

            String token = getIntent().getExtras().getString("token");
            String userId = getIntent().getExtras().getString("user_id");
            String url = getIntent().getExtras().getString("sections_URL");
            mSectionName = getIntent().getExtras().getString("section_name");
            // getBoolean returns false for an absent key, so a caller that omits a flag passes
            // false to the fragment.
            boolean isPost = getIntent().getExtras().getBoolean("is_post");
            boolean isAssignment = getIntent().getExtras().getBoolean("is_assignment");
            boolean isSection = getIntent().getExtras().getBoolean("is_section");

            arguments.putString("token", token);
            arguments.putString("user_id", userId);
            arguments.putString("sections_URL", url);
            arguments.putBoolean("is_post", isPost);
            arguments.putBoolean("is_assignment", isAssignment);
            arguments.putBoolean("is_section", isSection);

            // Create a sections fragment
            SectionsFragment sectionsFragment = new SectionsFragment();
            // The arguments must be set before the fragment is committed, so the fragment can read
            // them when it is created.
            sectionsFragment.setArguments(arguments);

            // Add the fragment to its container
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace removes any fragment already in the container. commit schedules the
            // transaction instead of running it at once.
            fragmentManager.beginTransaction()
                    .replace(R.id.sections_container, sectionsFragment)
                    .commit();
        }

        // Get the action bar
        mActionBar = this.getSupportActionBar();
        if (mActionBar != null) {
            // Display the back navigation to the user
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);

            // The title changes only for a non-null, non-empty section name; otherwise the action
            // bar keeps its default title.
            if (mSectionName != null && !mSectionName.isEmpty()) {
                mActionBar.setTitle(mSectionName);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sections, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            // The settings item opens SettingsActivity, and this activity stays open beneath it.
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;

            // The home arrow finishes this activity, returning to whatever is below it on the back
            // stack instead of building up navigation.
            case android.R.id.home:
                // Redirect user to the previous activity in the back stack
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Returning true marks the settings and home items as handled; every other id goes to the
        // superclass.
        return true;
    }
}
