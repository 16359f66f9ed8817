/*
 * Turns a search intent into a SearchFragment. onCreate copies the query, token and user id into
 * the fragment's arguments and puts the fragment in the search container. An intent with any other
 * action leaves the container empty.
 */
package net.renvivex.android.anaara;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The searchable activity. Takes the query of an ACTION_SEARCH intent and hosts a SearchFragment
 * with it as "keyword", plus the "token" and "user_id" extras MainActivity adds to search intents.
 */
public class SearchActivity extends AppCompatActivity {

    private ActionBar mActionBar;
    private String mToken;
    private String mUserId;
    private String mKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Get the action bar
        mActionBar = this.getSupportActionBar();
        if (mActionBar != null) {
            // Display the back navigation to the user
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Get the query
        Intent intent = getIntent();
        // With the constant as the receiver, a null action simply skips the block.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // SearchManager.QUERY is the extra in which the platform search framework puts the
            // typed text.
            mKeyword = intent.getStringExtra(SearchManager.QUERY);
            mToken = intent.getStringExtra("token");
            mUserId = intent.getStringExtra("user_id");

            Bundle args = new Bundle();
            args.putString("token", mToken);
            args.putString("user_id", mUserId);
            // Extras that are missing are stored as null under their keys.
            args.putString("keyword", mKeyword);

            // Create a search fragment
            SearchFragment searchFragment = new SearchFragment();
            searchFragment.setArguments(args);

            // Add the fragment to its container
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace swaps out any fragment already in the container, including one the fragment
            // manager restored after the activity was recreated, so only one SearchFragment is
            // shown.
            fragmentManager.beginTransaction()
                    .replace(R.id.search_container, searchFragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Redirect user to the previous activity in the back stack
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
