/*
 * Shows search results as post cards and fetches them by keyword. The constructor stores the
 * context, posts, token, user id, keyword and page number. It also creates an AnaaraHandler,
 * caches the resources and the default locale string, and then calls loadData. loadData posts the
 * search form, and a successful response replaces the held posts on the UI thread and notifies the
 * view. Binding fills each card and sets listeners for profile, follow, media, report, share, like
 * and comments. Follow and like send their request through the handler and update the card at
 * once, without waiting for a reply.
 */
package net.renvivex.android.anaara.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Locale;

import net.renvivex.android.anaara.CommentsActivity;
import net.renvivex.android.anaara.MediaDetailActivity;
import net.renvivex.android.anaara.ProfileActivity;
import net.renvivex.android.anaara.R;
import net.renvivex.android.anaara.ReportDialogFragment;
import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.Post;
import net.renvivex.android.anaara.model.Posts;
import net.renvivex.android.anaara.util.TimeUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.PostViewHolder> {

    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Context mContext;
    private String mToken;
    private String mUserId;
    private Posts mPosts;
    private Gson gson = new Gson();
    private String mKeyword;
    /**
     * Optional. It is sent as "page" only when it is non-null.
     */
    private String mPageNum;
    private AnaaraHandler mAnaaraHandler;
    private Resources mResources;
    /**
     * The default locale is captured once, at construction, and passed to TimeUtils for every post
     * date.
     */
    private String mLang;

    /**
     * A mutable holder, because the anonymous like listener can only capture final locals yet must
     * flip the flag on every click. Each bind creates a new one, so a recycled row starts again
     * from the post's own value.
     */
    private static class LikeState {
        boolean isLiked;
    }

    private static class FollowState {
        boolean isFollowed;
    }

    /**
     * Holds every view of a feed_item card, found once per inflated row.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        // card view
        public CardView cardView;

        // top
        public ImageView profileImage;
        public TextView profileName;
        public TextView profileAge;
        public Button followButton;
        public Button followingButton;

        // image
        public ImageView postImage;
        public ImageButton playButton;

        // bottom
        public TextView postTitle;
        public TextView postDescription;
        public TextView postDate;
        public TextView postLocation;
        public ImageButton postReport;
        public ImageButton postShare;
        public ImageButton postLike;
        public TextView postLikeNum;
        public ImageButton postComment;
        public TextView postCommentNum;

        public PostViewHolder(View itemView) {
            super(itemView);

            // card view
            cardView = itemView.findViewById(R.id.feed_card_view);

            // top
            profileImage = itemView.findViewById(R.id.profile_image);
            profileName = itemView.findViewById(R.id.profile_name);
            profileAge = itemView.findViewById(R.id.profile_age);
            followButton = itemView.findViewById(R.id.follow_user);
            followingButton = itemView.findViewById(R.id.following_user);

            // image
            postImage = itemView.findViewById(R.id.post_image);
            playButton = itemView.findViewById(R.id.play_button);

            // bottom
            postTitle = itemView.findViewById(R.id.post_title);
            postDescription = itemView.findViewById(R.id.post_description);
            postDate = itemView.findViewById(R.id.post_date);
            postLocation = itemView.findViewById(R.id.post_location);
            postReport = itemView.findViewById(R.id.post_report);
            postShare = itemView.findViewById(R.id.post_share);
            postLike = itemView.findViewById(R.id.post_like);
            postLikeNum = itemView.findViewById(R.id.post_like_num);
            postComment = itemView.findViewById(R.id.post_comment);
            postCommentNum = itemView.findViewById(R.id.post_comment_num);
        }
    }


    /**
     * The search starts right away with the given keyword and page. The posts passed in are shown
     * until the results replace them.
     */
    public SearchAdapter(Context context, Posts posts, String token, String userId, String keyword, String pageNum) {
        mContext = context;
        mPosts = posts;
        mToken = token;
        mUserId = userId;
        mKeyword = keyword;
        mPageNum = pageNum;
        mAnaaraHandler = new AnaaraHandler(mContext);
        mResources = mContext.getResources();
        mLang = Locale.getDefault().toString();

        loadData();
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_item, parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PostViewHolder holder, int position) {

        Picasso picasso = Picasso.with(mContext);

        // The position is always below getItemCount, so getData is non-null here.
        final Post post = mPosts.getData().get(position);

        // One listener is shared by the avatar, the name and the member-since text, and all three
        // open the author's profile.
        final View.OnClickListener profileOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                profileIntent.putExtra("token", mToken);
                profileIntent.putExtra("param_type", "user");
                profileIntent.putExtra("param_type_val", post.getUser().getId());
                profileIntent.putExtra("user_id", mUserId);
                mContext.startActivity(profileIntent);
            }
        };

        // top
        if (post.getUser().getProfileImage() != null && !post.getUser().getProfileImage().equals("")) {
            picasso.load(post.getUser().getProfileImage()).into(holder.profileImage);
        } else {
            // Cancelling stops a pending load, started for this recycled row's earlier post, from
            // replacing the placeholder once it finishes.
            picasso.cancelRequest(holder.profileImage);
            holder.profileImage.setImageDrawable(mResources.getDrawable(R.drawable.ic_account_circle_black_24dp));
        }
        holder.profileImage.setOnClickListener(profileOnClick);

        holder.profileName.setText(post.getUser().getName());
        holder.profileName.setOnClickListener(profileOnClick);

        // The year comes from the post author. substring(0, 4) takes the first four characters, so
        // a value beginning "YYYY-..." shows just YYYY.
        if (post.getUser().getCreatedAt() != null && post.getUser().getCreatedAt().length() > 0) {
            holder.profileAge.setText(mResources.getString(R.string.member_since) + " " + post.getUser().getCreatedAt().substring(0, 4));
        } else {
            holder.profileAge.setText("");
        }
        holder.profileAge.setOnClickListener(profileOnClick);

        final FollowState followState = new FollowState();
        followState.isFollowed = post.getUser().isYouFollowed();

        // The author id must be non-null. For the user's own posts, both buttons are hidden and no
        // new listeners are set.
        if (post.getUser().getId().equals(mUserId)) {
            // hide follow button
            holder.followButton.setVisibility(View.GONE);
            holder.followingButton.setVisibility(View.GONE);
        } else {

            // Exactly one of the two buttons is visible, chosen by the post's followed flag.
            if (post.getUser().isYouFollowed()) {
                holder.followButton.setVisibility(View.GONE);
                holder.followingButton.setVisibility(View.VISIBLE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followingButton.setVisibility(View.GONE);
            }

            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the buttons change here. The post model keeps its followed flag, and
                    // that flag is what the next bind of this position reads.
                    mAnaaraHandler.followUser(mToken, post.getUser().getId(), false);
                    followState.isFollowed = true;
                    holder.followButton.setVisibility(View.GONE);
                    holder.followingButton.setVisibility(View.VISIBLE);
                }
            });

            holder.followingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnaaraHandler.followUser(mToken, post.getUser().getId(), true);
                    followState.isFollowed = false;
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.followingButton.setVisibility(View.GONE);
                }
            });
        }

        // media
        if (post.getType().equals("video")) {
            holder.playButton.setVisibility(View.VISIBLE);
        } else {
            holder.playButton.setVisibility(View.GONE);
        }

        // The check is on the first media item's path, but the thumb is what gets loaded. Without
        // usable media the image view is hidden, and an earlier listener stays on it while it is
        // hidden.
        if (post.getMedia() != null && post.getMedia().size() > 0 && !post.getMedia().get(0).getPath().isEmpty()) {
            holder.postImage.setVisibility(View.VISIBLE);
            picasso.load(post.getMedia().get(0).getThumb())
                    .into(holder.postImage);

            holder.postImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mediaDetailIntent = new Intent(mContext, MediaDetailActivity.class);
                    mediaDetailIntent.putExtra("media_type", post.getType());
                    mediaDetailIntent.putExtra("media", post.getMedia().get(0));
                    mContext.startActivity(mediaDetailIntent);
                }
            });
        } else {
            holder.postImage.setVisibility(View.GONE);
        }

        // bottom
        holder.postTitle.setText(post.getTitle());
        holder.postDescription.setText(post.getText());
        // The date is turned into relative text by TimeUtils, using the locale captured in the
        // constructor.
        holder.postDate.setText(TimeUtils.getTimePeriod(mContext, post.getCreatedAt(), mLang));
        holder.postLocation.setText(post.getLocname());
        // The icon is reset on every bind because a click swaps it to the clicked variant for that
        // row.
        holder.postReport.setImageDrawable(mResources.getDrawable(R.drawable.ic_abuse));
        holder.postReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("token", mToken);
                args.putString("post_id", post.getId());

                ReportDialogFragment reportDialogFragment = new ReportDialogFragment();
                reportDialogFragment.setArguments(args);
                reportDialogFragment.setCancelable(true);
                // The dialog uses the activity's framework fragment manager, with the localized
                // report title as its tag.
                reportDialogFragment.show(((Activity) mContext).getFragmentManager(), mResources.getString(R.string.alert_report_message_title));

                holder.postReport.setImageDrawable(mResources.getDrawable(R.drawable.ic_abuse_clicked));
            }
        });

        holder.postShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Shares plain text made of a fixed link prefix and the post id.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/post/" + post.getId());
                shareIntent.setType("text/plain");
                mContext.startActivity(shareIntent);
            }
        });

        if (post.isYouliked()) {
            holder.postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like_clicked));
        } else {
            holder.postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like));
        }

        // Starts from the post's liked flag. The listener keeps toggling this copy, not the post.
        final LikeState likeState = new LikeState();
        likeState.isLiked = post.isYouliked();
        holder.postLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The handler gets the state from before the toggle, so a liked post sends true.
                // The count is then read back from the TextView and adjusted. For example, 5 while
                // liked becomes 4, 5 while not liked becomes 6, and unliking at 0 stays 0.
                mAnaaraHandler.likeFeedPost(mToken, post.getId(), likeState.isLiked);

                if (likeState.isLiked) {
                    holder.postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like));

                    int likeCount = Integer.parseInt(holder.postLikeNum.getText().toString());
                    holder.postLikeNum.setText((likeCount > 0 ? likeCount - 1 : 0) + "");

                    likeState.isLiked = false;
                } else {
                    holder.postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like_clicked));

                    int likeCount = Integer.parseInt(holder.postLikeNum.getText().toString());
                    holder.postLikeNum.setText((likeCount + 1) + "");

                    likeState.isLiked = true;
                }
            }
        });
        // Set after the listener, which is fine because a click always comes after binding.
        // parseInt in the listener relies on this text being numeric.
        holder.postLikeNum.setText(post.getLikes() + "");

        holder.postComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentsIntent = new Intent(mContext, CommentsActivity.class);
                commentsIntent.putExtra("token", mToken);
                commentsIntent.putExtra("post_id", post.getId());
                mContext.startActivity(commentsIntent);
            }
        });
        // The comment count is shown as a number only. Tapping the icon opens the comments screen
        // for this post.
        holder.postCommentNum.setText(post.getCommentsCount() + "");
    }

    @Override
    public int getItemCount() {
        // Returns 0 when either the posts object or its list is null.
        return (mPosts != null && mPosts.getData() != null) ? mPosts.getData().size() : 0;

    }

    private void loadData() {

        // A search needs a token and a keyword. The user id is not sent with it.
        if (mToken == null || mToken.isEmpty() || mKeyword == null || mKeyword.isEmpty()) return;

        String apik = mContext.getResources().getString(R.string.apik);

        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        formEncodingBuilder.add("apik", apik)
                .add("token", mToken)
                .add("s", mKeyword)
                .add("device", "android");
        // Without a page number the field is left out, so the server picks the default page.
        if (mPageNum != null) {
            formEncodingBuilder.add("page", mPageNum);
        }
        RequestBody formBody = formEncodingBuilder.build();
        // The tag lets the call be found again by its tag through the client's dispatcher.
        Request request = new Request.Builder()
                .tag("tag_search")
                .url("https://api.example/api/search")
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                Log.e(getClass().getName(), String.valueOf(exp));
                // The current results remain; the progress bar is hidden and the user is told.
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = ((AppCompatActivity) mContext).findViewById(R.id.progress_search);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        Toast.makeText(mContext, R.string.response_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Unlike onFailure, this path leaves the progress bar visible and the results
                // unchanged. The unread body is closed to free the connection.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // Parsed on the background thread. The results are replaced and the RecyclerView
                // notified on the UI thread.
                final Posts posts = gson.fromJson(response.body().string(), Posts.class);


                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread, so the swap of posts and the notify stay
                        // together.
                        appendResult(posts);
                        notifyDataSetChanged();

                        ProgressBar progressBar = ((AppCompatActivity) mContext).findViewById(R.id.progress_search);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the held posts, so a later page shows on its own rather than after the earlier
     * results.
     */
    private void appendResult(Posts posts) {
        mPosts = posts;
    }
}
