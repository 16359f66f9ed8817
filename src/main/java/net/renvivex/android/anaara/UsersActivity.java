/*
 * Shows a toolbar and, when started with extras, hands four of them to a new UsersFragment placed
 * in the users container. Without extras the container is left empty.
 */
package net.renvivex.android.anaara;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class UsersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get data from the bundle
        if (getIntent().getExtras() != null) {
            // Only these four keys are copied into the fragment's arguments; any key missing from
            // the intent arrives in the fragment as null.
            Bundle args = new Bundle();
            String token = getIntent().getExtras().getString("token");
            String userId = getIntent().getExtras().getString("user_id");
            String postId = getIntent().getExtras().getString("post_id");
            String url = getIntent().getExtras().getString("users_url");

            args.putString("token", token);
            args.putString("user_id", userId);
            args.putString("post_id", postId);
            args.putString("users_url", url);

            // Create new instance of UsersFragment
            UsersFragment usersFragment = new UsersFragment();
            usersFragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace runs on every onCreate, so after recreation a fresh fragment takes the
            // container's place.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.users_container, usersFragment)
                    .commit();
        }
    }
}
