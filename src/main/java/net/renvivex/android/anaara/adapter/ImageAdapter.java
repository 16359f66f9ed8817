/*
 * Supplies one ImageView per Media item to an AbsListView such as a grid, showing the thumbnail
 * through Picasso. Tapping an image opens MediaDetailActivity with that item and the type "image".
 * Images are 300dp tall when there are two items or fewer and 150dp otherwise.
 */
package net.renvivex.android.anaara.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.renvivex.android.anaara.MediaDetailActivity;
import net.renvivex.android.anaara.model.Media;
import net.renvivex.android.anaara.util.DeviceUtils;

public class ImageAdapter extends BaseAdapter {

    private Context mContext;

    private List<Media> mMedia;

    private Picasso picasso;

    public ImageAdapter(Context context, List<Media> media) {
        mContext = context;
        mMedia = media;
        picasso = Picasso.with(mContext);
    }

    @Override
    public int getCount() {
        return mMedia.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ImageView imageView;

        // A new listener per call captures the current position, and it is set on recycled views
        // as well, so a tap always opens the item shown now.
        View.OnClickListener mediaOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent mediaDetailIntent = new Intent(mContext, MediaDetailActivity.class);
                mediaDetailIntent.putExtra("media_type", "image");
                // Media must be Parcelable or Serializable for this putExtra call to accept it.
                mediaDetailIntent.putExtra("media", mMedia.get(position));
                mContext.startActivity(mediaDetailIntent);
            }
        };

        if (convertView == null) {
            // If it's not recycled, initialize some attributes
            int imageHeight;
            // Example: with 2 items each image is 300dp tall, with 3 each is 150dp. The height is
            // set only when a view is first made, and recycled views keep theirs.
            if (mMedia.size() <= 2) {
                imageHeight = DeviceUtils.getPixelsFromDps(mContext, 300);
            } else {
                imageHeight = DeviceUtils.getPixelsFromDps(mContext, 150);
            }
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    imageHeight));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(mediaOnClick);
        } else {
            imageView = (ImageView) convertView;
            imageView.setOnClickListener(mediaOnClick);
        }

        // Picasso cancels any earlier request for the same ImageView, so a recycled view does not
        // end up with an old thumbnail.
        picasso.load(mMedia.get(position).getThumb()).into(imageView);

        return imageView;
    }
}
