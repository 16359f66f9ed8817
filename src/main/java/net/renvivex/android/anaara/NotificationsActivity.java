/*
 * Shows the signed-in user's notifications in a vertical list. onCreate reads the token and user
 * id from the extras and builds a NotificationsAdapter over the shared Notifications model, which
 * loads the list itself. Swipe-to-refresh is wired to the adapter's refresh. Unlike the feed and
 * comments screens, this list has no scroll paging.
 */
package net.renvivex.android.anaara;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import net.renvivex.android.anaara.adapter.NotificationsAdapter;
import net.renvivex.android.anaara.model.Notifications;

/**
 * Lists the user's notifications through NotificationsAdapter, with swipe-to-refresh. Expects
 * "token" and the user id in "param_type_val" (MainActivity's drawer) or "user_id".
 */
public class NotificationsActivity extends AppCompatActivity {

    private ActionBar mActionBar;
    private String mToken;
    private String mUserId;

    private NotificationsAdapter mAdapter;
    /**
     * Created here so the adapter always has a model to fill.
     */
    private Notifications mNotifications = new Notifications();
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // Get the action bar
        mActionBar = this.getSupportActionBar();
        if (mActionBar != null) {
            // Display the back navigation to the user
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Get account details
        if (getIntent().getExtras() != null) {
            // Runs only when there are extras; with none, both fields stay null and still reach
            // the adapter.
            mToken = getIntent().getExtras().getString("token");
            // Bundle.getString with a default falls back when the key is missing or holds null. So
            // "param_type_val" is used when present, and "user_id" otherwise.
            mUserId = getIntent().getExtras().getString("param_type_val", getIntent().getExtras().getString("user_id"));
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_notifications);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter requests the list itself.
        mAdapter = new NotificationsAdapter(this, mNotifications, mToken, mUserId);
        mRecyclerView.setAdapter(mAdapter);

        // SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_notifications);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.purple, android.R.color.holo_red_dark);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            // The layout goes to the adapter along with the reload; this listener does not stop
            // the indicator itself.
            @Override
            public void onRefresh() {
                // Refresh items
                mAdapter.refresh(mSwipeRefreshLayout);
            }
        });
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
