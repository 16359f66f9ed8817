package net.renvivex.android.anaara;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.renvivex.android.anaara.handler.AnaaraHandler;

/**
 * Shows the comments for one post and submits new ones. Expects "token", "post_id", "page_num" and
 * "is_verified" in the launching intent's extras.
 */
public class CommentsActivity extends AppCompatActivity {

    private ActionBar mActionBar;
    private Resources mResources;
    private String mToken, mPostId, mPageNum;
    private boolean mIsVerified;
    private Toast commentToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        mResources = getResources();

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Check whether data was passed in the intent extras
        if (getIntent().getExtras()!=null) {
            // Get data from bundle
            mToken = getIntent().getExtras().getString("token");
            mPostId = getIntent().getExtras().getString("post_id");
            mPageNum = getIntent().getExtras().getString("page_num");
            // getBoolean returns false when "is_verified" is absent.
            mIsVerified = getIntent().getExtras().getBoolean("is_verified");

            // Create fragment and give it an argument specifying the article
            Bundle args = new Bundle();
            args.putString("token", mToken);
            args.putString("post_id", mPostId);
            args.putString("page_num", mPageNum);

            CommentsFragment commentsFragment = new CommentsFragment();
            commentsFragment.setArguments(args);

            // Add the fragment to the comments container
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace rather than add, so the container holds at most one CommentsFragment even
            // when onCreate runs again.
            fragmentManager.beginTransaction()
                    .replace(R.id.comments_container, commentsFragment).commit();
        }
        // Created once and reused on every empty submission.
        commentToast = Toast.makeText(this, mResources.getString(R.string.alert_missing_comment), Toast.LENGTH_LONG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_comments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;

            // Up finishes this activity directly instead of navigating to a manifest parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirm comment submission to backend
     * @param view reference to view calling this method
     */
    public void onCommentSubmit(View view) {

        // Get the comment post content from the text view
        EditText commentContent = (EditText) findViewById(R.id.comment_text_area);
        // Whitespace-only text such as "  " is not empty, so it passes the check below and is
        // posted.
        String content = commentContent.getText().toString();

        // Check if the text view content is not empty
        if( (content != null) && (!content.isEmpty()) ) {

            // Get instance of Anaara handler to do the comment posting on the web service
            AnaaraHandler anaaraHandler = new AnaaraHandler(this);
            // If the intent had no extras, mToken and mPostId are still null and mIsVerified is
            // false at this point.
            anaaraHandler.postComment(mToken, mPostId, content, mIsVerified);

            // Clears an error left by an earlier empty submission. The typed text itself is kept.
            commentContent.setError(null);

        } else {
            // Set error in the input box
            commentContent.setError(mResources.getString(R.string.field_empty));
            commentToast.show();
        }

    }
}
