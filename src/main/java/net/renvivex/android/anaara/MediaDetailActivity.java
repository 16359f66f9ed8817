/*
 * Displays a single media item full screen. onCreate reads the Media and type extras, then shows
 * exactly one of two views: the VideoView playing from the media's path, or the ImageView that
 * Picasso loads from the same path. The up arrow just finishes the activity.
 */
package net.renvivex.android.anaara;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.Media;

/**
 * Shows one media item full screen: the extra "media" (a Media) as an image, or, when the extra
 * "media_type" is "video", plays it.
 */
public class MediaDetailActivity extends AppCompatActivity {

    private ActionBar mActionBar;
    private Media mMedia;
    private String mMediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_detail);

        // Get the action bar
        mActionBar = this.getSupportActionBar();
        if (mActionBar != null) {
            // Display the back navigation to the user
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        mMedia = (Media) getIntent().getSerializableExtra(AnaaraHandler.ARG_MEDIA);
        mMediaType = getIntent().getStringExtra(AnaaraHandler.ARG_MEDIA_TYPE);

        ImageView mediaImage = (ImageView) findViewById(R.id.media_image);
        VideoView mediaVideo = (VideoView) findViewById(R.id.media_video);

        // Without a Media extra, both views keep their layout visibility and nothing is loaded.
        if (mMedia != null) {
            // The constant is the receiver of equals, so a missing type extra (null) falls through
            // to the image branch instead of throwing.
            if (AnaaraHandler.TYPE_VIDEO.equals(mMediaType)) {
                mediaImage.setVisibility(View.GONE);
                mediaVideo.setVisibility(View.VISIBLE);
                // The path is parsed as a URI and playback starts at once; no MediaController is
                // attached.
                mediaVideo.setVideoURI(Uri.parse(mMedia.getPath()));
                mediaVideo.start();
            } else {
                mediaVideo.setVisibility(View.GONE);
                mediaImage.setVisibility(View.VISIBLE);
                Picasso.with(this).load(mMedia.getPath()).into(mediaImage);
            }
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
