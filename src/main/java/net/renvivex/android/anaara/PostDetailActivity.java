package net.renvivex.android.anaara;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;

import net.renvivex.android.anaara.model.Posts;
import net.renvivex.android.anaara.util.ColorUtils;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An activity representing a single Post detail screen.
 */
public class PostDetailActivity extends AppCompatActivity {

    /**
     * One client per activity instance, used only for the single post request in loadData().
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Gson gson = new Gson();
    private String mPostId;
    private Resources mResources;
    private String mToken;
    private String apik;
    private ActionBar mActionBar;
    private String mSectionName;
    private Serializable mPostItem;
    private String mSectionColor;
    private String mUserId;
    private PostDetailFragment postDetailFragment;
    private Bundle arguments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        mResources = getResources();
        apik = mResources.getString(R.string.apik);
        Intent shareIntent = getIntent(); // Get intent and its data
        if (shareIntent != null) {
            shareIntent.getAction();
            Uri data = shareIntent.getData();
            if (data != null) {
                // A deep-link URI supplies the post id from its last path segment, e.g.
                // ".../posts/123" gives "123".
                mPostId = data.getLastPathSegment();
            }
        }
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Without a deep-link id, everything comes from the extras. With one, the token and user
        // id are read from shared preferences instead, and section name and color stay null.
        if (mPostId == null || mPostId.isEmpty()) {
            mToken = getIntent().getStringExtra("token");
            mUserId = getIntent().getStringExtra("user_id");
            mSectionName = getIntent().getStringExtra("section_name");
            mSectionColor = getIntent().getStringExtra("section_color");
            mPostItem = getIntent().getSerializableExtra("post_item");
            // The extras can also carry a post_id. In that case loadData() runs as well, even
            // though the intent was not a deep link.
            mPostId = getIntent().getStringExtra("post_id");
        } else {
            mToken = sharedPref.getString("token", null);
            mUserId = sharedPref.getString("user_id", null);
        }
        
        // Action bar
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            if (mSectionName != null) {
                mActionBar.setTitle(mSectionName);
            }
            if (mSectionColor != null) {
                ColorDrawable sectionRGB = ColorUtils.getColorDrawable(mSectionColor);
                mActionBar.setBackgroundDrawable(sectionRGB);
                ColorUtils.setStatusBarColor(sectionRGB.getColor(), getWindow());
            }
        }

        arguments = new Bundle();
        postDetailFragment = new PostDetailFragment();
        arguments.putString("token", mToken);
        arguments.putString("user_id", mUserId);
        arguments.putString("section_name", mSectionName);
        arguments.putString("section_color", mSectionColor);
        // When a post item is available it is passed instead of the id. post_id is then left out
        // of the arguments.
        if (mPostItem != null) {
            // Post item passed by calling activity
            arguments.putSerializable("post_item", mPostItem);
        } else {
            arguments.putString("post_id", mPostId);
        }
        postDetailFragment.setArguments(arguments);
        // A screen recreated with its fragment keeps that one, restored with its arguments.
        if (getSupportFragmentManager().findFragmentById(R.id.post_detail_container) != null) {
            return;
        }
        // If post id is present, load the post before showing the fragment
        if (mPostId != null && !mPostId.isEmpty()) {
            loadData();
        } else {
            // Add fragment
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.post_detail_container, postDetailFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Get post contents by id if post id is included in intent, then pass it to fragment
     */
    private void loadData() {
        // Request builder
        FormBody.Builder formEncodingBuilder =
                new FormBody.Builder();

        // Asks the feed endpoint for one item ("type" = "item") whose id is given in "type_param".
        // A null token, when no one is signed in, is left out.
        formEncodingBuilder.add("apik", apik)
                .add("type", "item")
                .add("type_param", mPostId)
                .add("device", "android");
        if (mToken != null) {
            formEncodingBuilder.add("token", mToken);
        }

        RequestBody formBody = formEncodingBuilder.build();

        // Requested URL
        String feedURL = "https://news.example/api/feed";

        Request request = new Request.Builder()
                .tag("tag_user_feed")
                .url(feedURL)
                .post(formBody)
                .build();

        // enqueue runs the request off the main thread. A failure or an error answer is logged and
        // told to the user in a toast.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                Log.e(getClass().getName(), String.valueOf(exp));
                showToast(R.string.response_error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    showToast(R.string.response_error);
                    throw new IOException("Unexpected code " + response);
                } else {
                    // Store the retrieved post for the fragment
                    appendResult(gson.fromJson(response.body().string(), Posts.class));

                    // The callback runs on an OkHttp worker thread. The fragment transaction has
                    // to be posted back to the UI thread. It still runs after the screen saved its
                    // state, and is dropped once the screen is destroyed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.post_detail_container, postDetailFragment)
                                    .commitAllowingStateLoss();
                        }
                    });
                }
            }
        });
    }

    /** Shows the message from any thread. */
    private void showToast(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PostDetailActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void appendResult(Posts newPosts) {
        // Only the first returned item is used. A missing or empty data list leaves post_item
        // unset, and the fragment then has only post_id.
        if (newPosts != null && newPosts.getData() != null && newPosts.getData().size() > 0) {
            // First retrieved post item
            mPostItem = newPosts.getData().get(0);
            // Put post item for retrieval by the fragment
            arguments.putSerializable("post_item", mPostItem);
        }
    }
}
