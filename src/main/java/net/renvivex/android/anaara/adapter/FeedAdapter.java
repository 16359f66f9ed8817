/*
 * Fills a RecyclerView with post cards fetched from the feed API, and sets up each card's header,
 * media, location and action buttons. The constructor and refresh start an asynchronous form POST
 * through loadData. Its callback parses the JSON with Gson and passes the Posts to appendResult on
 * the UI thread, which merges them into the shared mPosts before notifyDataSetChanged runs. On a
 * home feed the first request asks for type "picked" and keeps a three-post block; appendResult
 * then queues a follow-up request and sets isPickedDisplayed, so later responses append. loadMore
 * pages with mType until an empty page sets isEmpty, refresh resets these flags, and every UI call
 * casts the context to AppCompatActivity, so the adapter must be built with one.
 */
package net.renvivex.android.anaara.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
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
import net.renvivex.android.anaara.PostDetailActivity;
import net.renvivex.android.anaara.ProfileActivity;
import net.renvivex.android.anaara.R;
import net.renvivex.android.anaara.ReportDialogFragment;
import net.renvivex.android.anaara.UsersActivity;
import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.Post;
import net.renvivex.android.anaara.model.Posts;
import net.renvivex.android.anaara.model.User;
import net.renvivex.android.anaara.util.TimeUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One card per entry of mPosts.getData(). Binds read that list by position, so it is changed only
 * on the UI thread and followed by a notify, as appendResult's caller and refresh do.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.PostViewHolder> {
    /**
     * Holds every view of the feed_item layout, looked up once per inflated card so that later
     * binds skip the findViewById calls.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView pickLine;
        public TextView editorsPick;
        public ImageView profileImage;
        public ImageView rankBadge;
        public TextView profileName;
        public TextView profileAge;
        public Button followButton;
        public Button followingButton;
        public ImageView postImage;
        public GridView postImageGrid;
        public ImageButton playButton;
        public TextView postTitle;
        public TextView postDescription;
        public TextView postDate;
        public ImageView locIcon;
        public TextView postLocation;
        public ImageButton postReport;
        public ImageButton postShare;
        public ImageButton postLike;
        public TextView postLikeNum;
        public ImageButton postComment;
        public TextView postCommentNum;

        public PostViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.feed_card_view);
            pickLine = (ImageView) itemView.findViewById(R.id.pick_line);
            editorsPick = (TextView) itemView.findViewById(R.id.editors_pick);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            // findViewById returns null when the layout has no such id, which is why
            // onBindViewHolder checks rankBadge before using it.
            rankBadge = (ImageView) itemView.findViewById(R.id.badge_rank);
            profileName = (TextView) itemView.findViewById(R.id.profile_name);
            profileAge = (TextView) itemView.findViewById(R.id.profile_age);
            followButton = (Button) itemView.findViewById(R.id.follow_user);
            followingButton = (Button) itemView.findViewById(R.id.following_user);
            postImage = (ImageView) itemView.findViewById(R.id.post_image);
            postImageGrid = (GridView) itemView.findViewById(R.id.post_image_grid);
            playButton = (ImageButton) itemView.findViewById(R.id.play_button);
            postTitle = (TextView) itemView.findViewById(R.id.post_title);
            postDescription = (TextView) itemView.findViewById(R.id.post_description);
            postDate = (TextView) itemView.findViewById(R.id.post_date);
            locIcon = (ImageView) itemView.findViewById(R.id.loc_icon);
            postLocation = (TextView) itemView.findViewById(R.id.post_location);
            postReport = (ImageButton) itemView.findViewById(R.id.post_report);
            postShare = (ImageButton) itemView.findViewById(R.id.post_share);
            postLike = (ImageButton) itemView.findViewById(R.id.post_like);
            postLikeNum = (TextView) itemView.findViewById(R.id.post_like_num);
            postComment = (ImageButton) itemView.findViewById(R.id.post_comment);
            postCommentNum = (TextView) itemView.findViewById(R.id.post_comment_num);
        }
    }

    private Context mContext;
    /**
     * The data the adapter shows. appendResult mutates its list in place, or replaces the whole
     * object with the response when that list is null.
     */
    private Posts mPosts;
    private Resources mResources;
    /**
     * Set when an appended page comes back with no posts. It stops loadMore until refresh clears
     * it.
     */
    private boolean isEmpty;
    private String apik;
    private String mUserId;
    private String mToken;
    /**
     * Request type used for paging. During a home start it holds "picked" only while loadData is
     * called. appendResult sets it to "picked" for good when the picked response is empty.
     */
    private String mType;
    private String mLang;
    private Picasso picasso;
    /**
     * One client per adapter; every request of this adapter goes through it.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Gson gson = new Gson();
    /**
     * False until a home feed's picked block has been handled. While it is false, appendResult
     * treats a home response as the picked block, and loadData leaves out type_param unless
     * another flag asks for it.
     */
    private boolean isPickedDisplayed;
    private boolean mIsHome;
    private boolean mIsSection;
    private boolean mIsAssignment;
    private String mSectionName;
    private String mSectionColor;
    private String mTypeParam;
    /**
     * Sent as the offset field with every request whenever it is not null, for the first page and
     * for later pages alike.
     */
    private String mOffset;
    private AnaaraHandler mAnaaraHandler;
    private boolean mIsNearBy;
    /**
     * When set, the whole first home response is kept instead of only its first three posts.
     */
    private boolean mIsNewUser;

    /**
     * Starts the first fetch before returning, so the list fills asynchronously and shows whatever
     * mPosts already holds until the response arrives.
     */
    public FeedAdapter(Context context, Posts posts, String token, String userId, String type, String typeParam, String offset, boolean isHome, boolean isNearby, boolean isSection, boolean isAssignment, String sectionName, String sectionColor, boolean isNewUser) {
        mContext = context;
        mPosts = posts;
        mToken = token;
        mUserId = userId;
        mTypeParam = typeParam;
        mOffset = offset;
        mIsHome = isHome;
        mIsNearBy = isNearby;
        mIsSection = isSection;
        mIsAssignment = isAssignment;
        mIsNewUser = isNewUser;
        mSectionName = sectionName;
        mSectionColor = sectionColor;
        mAnaaraHandler = new AnaaraHandler(mContext);
        mResources = mContext.getResources();
        apik = mResources.getString(R.string.apik);
        // A locale string such as en_US, passed to TimeUtils to format the relative post date.
        mLang = Locale.getDefault().toString();
        picasso = Picasso.with(mContext);
        // On home, "picked" is stored only while loadData builds its request. mType then goes back
        // to the real type, because the call is queued, not awaited.
        if (isHome) {
            mType = "picked";
            loadData(mType, null);
            mType = type;
        } else {
            mType = type;
            loadData(mType, null);
        }
    }

    /**
     * Empties the list and repeats the constructor's first fetch. It does nothing when mPosts or
     * its data is null, and in that case the spinner is not stopped either.
     */
    public void refresh(final SwipeRefreshLayout swipeRefreshLayout) {
        if (mPosts != null && mPosts.getData() != null) {
            // Cleared in place, so the list is already empty when the notify below runs. New posts
            // arrive later through appendResult.
            mPosts.getData().clear();
            isEmpty = false;
            String tempType = mType;
            if (mIsHome) {
                // Reset so that the next home response is again cut to the picked block and queues
                // the follow-up request.
                isPickedDisplayed = false;
                mType = "picked";
                loadData(mType, null);
                // Restores the type saved above. If the empty-picked fallback had already set
                // mType to "picked", that value is what gets restored.
                mType = tempType;
            } else {
                mType = tempType;
                loadData(mType, null);
            }

            ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                // Runs before any response comes back, so the list shows empty and the spinner
                // stops as soon as the requests are queued, not when they finish.
                public void run() {
                    notifyDataSetChanged();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Returns false and sends nothing once an empty page has come back, until refresh clears
     * isEmpty.
     */
    public boolean loadMore(String page) {
        // Also returns false while mPosts or its data is null, so paging waits until the first
        // response has filled the list. page is sent unchanged as the form field.
        if (mPosts != null && mPosts.getData() != null && !isEmpty) {
            loadData(mType, page);
            return true;
        }

        return false;
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the card itself. The
        // parent is still passed so layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_item, parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PostViewHolder holder, final int position) {
        // Each branch below sets visibility both ways, because holders are recycled and would
        // otherwise keep the previous post's views.
        final Post post = mPosts.getData().get(position);

        // Marks rows 0 to 2 on home as editor's picks, matching the three posts appendResult keeps
        // from the picked response. With mIsNewUser the whole first response is kept, but still
        // only those three rows are marked.
        if (position <= 2 && mIsHome) {
            holder.pickLine.setVisibility(View.VISIBLE);
            holder.editorsPick.setVisibility(View.VISIBLE);
        } else {
            holder.pickLine.setVisibility(View.GONE);
            holder.editorsPick.setVisibility(View.GONE);
        }

        // Opens the detail screen with the tapped post and the section settings as extras.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detailsIntent = new Intent(mContext, PostDetailActivity.class);
                detailsIntent.putExtra("token", mToken);
                detailsIntent.putExtra("user_id", mUserId);
                detailsIntent.putExtra("section_name", mSectionName);
                detailsIntent.putExtra("section_color", mSectionColor);
                detailsIntent.putExtra("post_item", post);
                mContext.startActivity(detailsIntent);
            }
        });

        // One listener shared by the avatar, name and age views. It opens the author's profile by
        // id.
        View.OnClickListener profileOnClick = new View.OnClickListener() {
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

        // A null or empty image URL falls back to the default account icon.
        if (post.getUser().getProfileImage() != null && !post.getUser().getProfileImage().equals("")) {
            picasso.load(post.getUser().getProfileImage()).into(holder.profileImage);
        } else {
            // Cancels any Picasso load still pending for this recycled ImageView, so a late image
            // from another post can't replace the placeholder.
            picasso.cancelRequest(holder.profileImage);
            holder.profileImage.setImageDrawable(mResources.getDrawable(R.drawable.ic_account_circle_black_24dp));
        }

        holder.profileImage.setOnClickListener(profileOnClick);

        if (holder.rankBadge != null) {
            // Badge 1 shows bronze, 2 silver and 3 the plain badge. Any other value hides the
            // view.
            switch (post.getUser().getBadge()) {
                case 1:
                    holder.rankBadge.setVisibility(View.VISIBLE);
                    holder.rankBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_badge_bronze));
                    break;
                case 2:
                    holder.rankBadge.setVisibility(View.VISIBLE);
                    holder.rankBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_badge_silver));
                    break;
                case 3:
                    holder.rankBadge.setVisibility(View.VISIBLE);
                    holder.rankBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_badge));
                    break;
                default:
                    holder.rankBadge.setVisibility(View.GONE);
                    break;
            }
        }

        holder.profileName.setText(post.getUser().getName());
        holder.profileName.setOnClickListener(profileOnClick);

        // Shows the member_since text followed by the first four characters of created_at. The
        // field is cleared when created_at is null or empty.
        if (post.getUser().getCreatedAt() != null && post.getUser().getCreatedAt().length() > 0) {
            holder.profileAge.setText(mResources.getString(R.string.member_since) + " " + post.getUser().getCreatedAt().substring(0, 4));
        } else {
            holder.profileAge.setText("");
        }

        holder.profileAge.setOnClickListener(profileOnClick);

        // A fresh state box per bind, captured by the two follow listeners below.
        final FollowState followState = new FollowState();
        followState.isFollowed = post.getUser().isYouFollowed();
        // Evaluated as (the author is the current user) or (the host is a ProfileActivity). In
        // either case both buttons are hidden and no listeners are set here.
        if (post.getUser().getId() != null && post.getUser().getId().equals(mUserId) || mContext instanceof ProfileActivity) {
            holder.followButton.setVisibility(View.GONE);
            holder.followingButton.setVisibility(View.GONE);
        } else {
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
                    // Updates the buttons at once, without waiting for the server. The last
                    // argument is false here and true from the following button.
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

        // Media is shown only when there is at least one item and the first one has a non-empty
        // path. Otherwise all three media views are hidden.
        if (post.getMedia() != null && post.getMedia().size() > 0 && !post.getMedia().get(0).getPath().isEmpty()) {
            // Every tap opens the first media item only, whatever the number of items.
            View.OnClickListener mediaOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mediaDetailIntent = new Intent(mContext, MediaDetailActivity.class);
                    mediaDetailIntent.putExtra("media_type", post.getType());
                    mediaDetailIntent.putExtra("media", post.getMedia().get(0));
                    mContext.startActivity(mediaDetailIntent);
                }
            };

            // A video shows its thumbnail with a play button on top. Both open the media screen.
            if (post.getType().equals("video")) {
                holder.playButton.setVisibility(View.VISIBLE);
                holder.playButton.setOnClickListener(mediaOnClick);
                holder.postImage.setVisibility(View.VISIBLE);
                picasso.load(post.getMedia().get(0).getThumb()).into(holder.postImage);
                holder.postImage.setOnClickListener(mediaOnClick);
            } else {
                holder.playButton.setVisibility(View.GONE);
                holder.postImage.setVisibility(View.GONE);
            }

            // Several images go into a grid with postImage left hidden. A single image reuses
            // postImage, which the branch above had just hidden for a non-video post.
            if (post.getType().equals("image")) {
                if (post.getMedia().size() > 1) {
                    holder.postImageGrid.setVisibility(View.VISIBLE);
                    holder.postImageGrid.setAdapter(new ImageAdapter(mContext, post.getMedia()));
                } else if (post.getMedia().size() == 1){
                    holder.postImageGrid.setVisibility(View.GONE);
                    holder.postImage.setVisibility(View.VISIBLE);
                    picasso.load(post.getMedia().get(0).getThumb()).into(holder.postImage);
                    holder.postImage.setOnClickListener(mediaOnClick);
                }
            } else {
                holder.postImageGrid.setVisibility(View.GONE);
            }
        } else {
            holder.playButton.setVisibility(View.GONE);
            holder.postImage.setVisibility(View.GONE);
            holder.postImageGrid.setVisibility(View.GONE);
        }

        holder.postTitle.setText(post.getTitle());
        holder.postDescription.setText(post.getText());
        // The relative date comes from TimeUtils, using the post's created_at and the locale
        // string.
        holder.postDate.setText(TimeUtils.getTimePeriod(mContext, post.getCreatedAt(), mLang));

        /* Map Location onClick */
        View.OnClickListener locationOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A geo URI centred on 0,0 with a q query asks the app to search by place name.
                // Uri.encode escapes spaces and commas in the name, and setPackage limits the
                // intent to a single app.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(post.getLocname()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                mContext.startActivity(mapIntent);
            }
        };

        holder.locIcon.setOnClickListener(locationOnClick);
        holder.postLocation.setText(post.getLocname());
        holder.postLocation.setOnClickListener(locationOnClick);

        /* Report Button onClick */
        holder.postReport.setImageDrawable(mResources.getDrawable(R.drawable.ic_abuse));
        // The icon above is reset to the default on every bind, and the dialog is handed this
        // button, so a recycled holder starts from the default icon.
        holder.postReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("token", mToken);
                args.putString("post_id", post.getId());
                ReportDialogFragment reportDialogFragment = new ReportDialogFragment();
                reportDialogFragment.setArguments(args);
                reportDialogFragment.setCancelable(true);
                reportDialogFragment.setPostReport(holder.postReport);
                // Shown through the activity's framework FragmentManager, with the report title
                // string used as the fragment tag.
                reportDialogFragment.show(((AppCompatActivity)mContext).getFragmentManager(), mResources.getString(R.string.alert_report_message_title));
            }
        });

        /* Share Button onClick */
        holder.postShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a plain-text link built from the post id through the system chooser flow
                // for ACTION_SEND.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.newsapp.example/post/" + post.getId());
                sendIntent.setType("text/plain");
                mContext.startActivity(sendIntent);
            }
        });

        /* Like Button onClick */
        if (post.isYouliked()) {
            // The icon follows the liked flag from the response each time the card is bound.
            holder.postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like_clicked));
        } else {
            holder.postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like));
        }

        // A state box per bind, so the like listener can flip the flag across taps; an anonymous
        // class may only capture final locals.
        final LikeState likeState = new LikeState();
        likeState.isLiked = post.isYouliked();
        holder.postLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called with the state from before the toggle, so passing true asks to remove the
                // like.
                mAnaaraHandler.likeFeedPost(mToken, post.getId(), likeState.isLiked);

                if (likeState.isLiked) {
                    holder.postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like));
                    // The count is read back from the TextView, not from the post, so repeated
                    // taps build on what is shown. With 5 shown, unliking shows 4 and liking again
                    // shows 5; a shown 0 stays 0 on unlike.
                    int likeCount = Integer.parseInt(holder.postLikeNum.getText().toString());
                    holder.postLikeNum.setText((likeCount > 0 ? (likeCount - 1) : 0) + "");
                    likeState.isLiked = false;
                } else {
                    holder.postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like_clicked));
                    int likeCount = Integer.parseInt(holder.postLikeNum.getText().toString());
                    holder.postLikeNum.setText((likeCount + 1) + "");
                    likeState.isLiked = true;
                }
            }
        });

        // Set after the listener is attached, but the listener reads the text only when tapped, so
        // it sees this value.
        holder.postLikeNum.setText(post.getLikes() + "");
        // Tapping the count opens the list of users who liked the post, using the likes endpoint
        // as the URL extra.
        holder.postLikeNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent likesIntent = new Intent(mContext, UsersActivity.class);
                likesIntent.putExtra("token", mToken);
                likesIntent.putExtra("post_id", post.getId());
                likesIntent.putExtra("users_url", "https://api.newsapp.example/api/v2/feed-likes");
                mContext.startActivity(likesIntent);
            }
        });

        /* Comment Button onClick */
        holder.postComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentsIntent = new Intent(mContext, CommentsActivity.class);
                commentsIntent.putExtra("token", mToken);
                commentsIntent.putExtra("post_id", post.getId());
                // is_verified comes from the user object of the whole feed response held in
                // mPosts, not from the post's author.
                commentsIntent.putExtra("is_verified", mPosts.getUser().isVerified());
                mContext.startActivity(commentsIntent);
            }
        });

        holder.postCommentNum.setText(post.getCommentsCount() + "");
    }

    @Override
    public int getItemCount() {
        // Returns 0 while mPosts or its data is still null, for example before the first response.
        if (mPosts != null && mPosts.getData() != null) {
            return mPosts.getData().size();
        }

        return 0;
    }

    /**
     * Builds and queues a single POST and returns at once. Results reach appendResult on the UI
     * thread. The flags are read while the form is built, so changing them after the call affects
     * only later requests.
     */
    private void loadData(String type, String page) {
        String date = null;
        boolean isDateProvided = false;

        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        formEncodingBuilder
                .add("apik", apik)
                .add("token", mToken)
                .add("type", type)
                .add("device", "android");

        // type_param goes along only once the picked block is done, or for nearby, section,
        // assignment and profile feeds. The first home "picked" request therefore carries no
        // type_param.
        if (isPickedDisplayed || mIsNearBy || mIsSection || mIsAssignment || mContext instanceof ProfileActivity) {
            formEncodingBuilder.add("type_param", mTypeParam);
        }

        // No page field on first loads and refreshes; loadMore supplies it.
        if (page != null) {
            formEncodingBuilder.add("page", page);
        }

        if (mOffset != null) {
            formEncodingBuilder.add("offset", mOffset);
        }

        if (isDateProvided) {
            formEncodingBuilder.add("date", date);
        }

        RequestBody formBody = formEncodingBuilder.build();
        Request request = new Request
                .Builder()
                .tag("tag_user_feed")
                .url("https://api.newsapp.example/api/feed")
                .post(formBody)
                .build();
        // enqueue runs the callbacks on an OkHttp worker thread, which is why every view change
        // below is posted with runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                Log.e(getClass().getName(), String.valueOf(exp));
                // As for a non-2xx response the progress bar is hidden, and the user is told.
                ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        // The spinner is looked up in the host activity and may be absent, hence
                        // the null check.
                        ProgressBar progressBar = (ProgressBar) ((AppCompatActivity) mContext).findViewById(R.id.progress_main);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        Toast.makeText(mContext, R.string.response_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status hides the spinner and stops before any parsing, so mPosts is
                // left untouched.
                if (!response.isSuccessful()) {
                    ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            ProgressBar progressBar = (ProgressBar) ((AppCompatActivity) mContext).findViewById(R.id.progress_main);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Closes the response to release its body and connection before the exception
                    // leaves the callback.
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // Parsed here; the list is changed on the UI thread, together with the notify.
                final Posts posts = gson.fromJson(response.body().string(), Posts.class);

                ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        // appendResult may queue further loadData calls. notifyDataSetChanged runs
                        // after it, so the list redraws with the merged data.
                        appendResult(posts);
                        notifyDataSetChanged();
                        ProgressBar progressBar = (ProgressBar) ((AppCompatActivity) mContext).findViewById(R.id.progress_main);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread. Paging modes append; the first home response keeps only the picked
     * block.
     */
    private void appendResult(final Posts posts) {
        // Append mode covers every non-home feed, section feeds even when mIsHome is set, and home
        // once the picked block is done.
        if (isPickedDisplayed || !mIsHome || mIsSection) {
            if (mPosts.getData() != null) {
                // New posts go to the end of the existing list, and the response's user replaces
                // the stored one.
                mPosts.getData().addAll(posts.getData());
                mPosts.setUser(posts.getUser());

                // An empty page marks the end of the feed, and loadMore then returns false. Only
                // this append branch sets the flag.
                if (posts.getData().size() == 0) {
                    isEmpty = true;
                }
            } else {
                // With no list to append to, the adapter takes over the response object itself.
                mPosts = posts;
            }
        } else {
            // The picked block needs at least three posts. With two, for example, mPosts keeps its
            // current data and user, but the follow-up request below is still queued.
            if (posts.getData() != null && posts.getData().size() >= 3) {
                if (mIsNewUser) {
                    mPosts.setData(posts.getData());
                } else {
                    // Keeps positions 0 to 2, the rows that onBindViewHolder marks as editor's
                    // picks.
                    mPosts.setData(posts.getData().subList(0, 3));
                }
                mPosts.setUser(posts.getUser());
            }
        }

        ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                // appendResult already runs on the UI thread, where runOnUiThread executes the
                // Runnable immediately. So the profile header is filled before the follow-up
                // request below is queued, and only a ProfileActivity host gets this header.
                if (mContext instanceof ProfileActivity) {
                    if (mPosts == null || mPosts.getUser() == null) {
                        return;
                    }

                    final User user = mPosts.getUser();
                    TextView userName = (TextView) ((AppCompatActivity) mContext).findViewById(R.id.profile_name);
                    if (userName != null) {
                        // A null name shows as empty text instead of clearing the view some other
                        // way.
                        userName.setText(user.getName() != null ? user.getName() : "");
                    }

                    ImageView userPic = (ImageView) ((AppCompatActivity) mContext).findViewById(R.id.profile_image);
                    if (userPic != null) {
                        // A null or empty image URL falls back to the default account icon, as on
                        // the cards.
                        if (user.getProfileImage() != null && !user.getProfileImage().equals("")) {
                            picasso.load(user.getProfileImage()).into(userPic);
                        } else {
                            userPic.setImageDrawable(mResources.getDrawable(R.drawable.ic_account_circle_black_24dp));
                        }
                    }

                    // When created_at is null or empty, the age view is left as it was.
                    if (user.getCreatedAt() != null && user.getCreatedAt().length() > 0) {
                        TextView profileAge = (TextView) ((AppCompatActivity) mContext).findViewById(R.id.profile_age);
                        if (profileAge != null) {
                            profileAge.setText(mResources.getString(R.string.member_since) + " " + user.getCreatedAt().substring(0, 4));
                        }
                    }

                    ImageView verifiedBadge = (ImageView) ((AppCompatActivity) mContext).findViewById(R.id.badge_verified);
                    // The verified icon is only ever set here. An unverified user leaves the view
                    // as the layout defines it.
                    if (verifiedBadge != null && user.isVerified()) {
                        verifiedBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_verified));
                    }
                    ImageView rankBadge = (ImageView) ((AppCompatActivity) mContext).findViewById(R.id.badge_rank);
                    if (rankBadge != null) {
                        // Same mapping as the cards, but other values leave the header badge
                        // unchanged instead of hiding it.
                        switch (user.getBadge()) {
                            case 1:
                                rankBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_badge_bronze));
                                break;
                            case 2:
                                rankBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_badge_silver));
                                break;
                            case 3:
                                rankBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_badge));
                                break;
                        }
                    }

                    final Button followButton = (Button) ((AppCompatActivity)mContext).findViewById(R.id.follow_user);
                    final Button followingButton = (Button) ((AppCompatActivity)mContext).findViewById(R.id.following_user);
                    // The follow controls are wired only when the layout has both buttons.
                    if (followButton != null && followingButton != null) {
                        final FollowState followState = new FollowState();
                        followState.isFollowed = user.isYouFollowed();
                        // The user's id must be non-null here. On one's own profile both buttons
                        // stay hidden.
                        if (user.getId().equals(mUserId)) {
                            followButton.setVisibility(View.GONE);
                            followingButton.setVisibility(View.GONE);
                        } else {
                            if (user.isYouFollowed()) {
                                followButton.setVisibility(View.GONE);
                                followingButton.setVisibility(View.VISIBLE);
                            } else {
                                followButton.setVisibility(View.VISIBLE);
                                followingButton.setVisibility(View.GONE);
                            }

                            followButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Updates the buttons at once, as on the cards, with false for
                                    // follow and true for unfollow.
                                    mAnaaraHandler.followUser(mToken, user.getId(), false);
                                    followState.isFollowed = true;
                                    followButton.setVisibility(View.GONE);
                                    followingButton.setVisibility(View.VISIBLE);
                                }
                            });

                            followingButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mAnaaraHandler.followUser(mToken, user.getId(), true);
                                    followState.isFollowed = false;
                                    followButton.setVisibility(View.VISIBLE);
                                    followingButton.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    /* Followers and Following Count/onClick */
                    TextView followersTitle = (TextView) ((AppCompatActivity)mContext).findViewById(R.id.profile_followers_title);
                    TextView followingTitle = (TextView) ((AppCompatActivity)mContext).findViewById(R.id.profile_following_title);
                    TextView followers = (TextView) ((AppCompatActivity)mContext).findViewById(R.id.profile_followers);
                    TextView following = (TextView) ((AppCompatActivity)mContext).findViewById(R.id.profile_following);
                    if (followers != null && following != null) {
                        // Counts come from the response's user object. Both the titles and the
                        // numbers open the same lists.
                        followers.setText(user.getFollowersCount() + "");
                        following.setText(user.getFollowingCount() + "");
                        // Each listener opens UsersActivity with the profile's id, a list type and
                        // the matching endpoint.
                        View.OnClickListener followersClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent followersIntent = new Intent(mContext, UsersActivity.class);
                                followersIntent.putExtra("token", mToken);
                                followersIntent.putExtra("user_id", user.getId());
                                followersIntent.putExtra("flw_type", "type_followers");
                                followersIntent.putExtra("users_url", "https://api.newsapp.example/api/v2/user-followers");
                                mContext.startActivity(followersIntent);
                            }
                        };
                        View.OnClickListener followingClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent followingIntent = new Intent(mContext, UsersActivity.class);
                                followingIntent.putExtra("token", mToken);
                                followingIntent.putExtra("user_id", user.getId());
                                followingIntent.putExtra("flw_type", "type_following");
                                followingIntent.putExtra("users_url", "https://api.newsapp.example/api/v2/user-following");
                                mContext.startActivity(followingIntent);
                            }
                        };

                        followersTitle.setOnClickListener(followersClickListener);
                        followingTitle.setOnClickListener(followingClickListener);
                        followers.setOnClickListener(followersClickListener);
                        following.setOnClickListener(followingClickListener);
                    }
                }
            }
        });

        // Runs only while a home feed is still on its picked stage. A non-empty picked response
        // queues the request for mType. An empty one switches mType to "picked" for good, so
        // paging continues on picked.
        if (mType == "home" && !isPickedDisplayed) {
            if (posts != null && posts.getData() != null && posts.getData().size() > 0) {
                // isPickedDisplayed is still false while this request is built, so it leaves out
                // type_param unless another flag asks for it. The flag is true by the time its
                // response arrives, so that response is appended.
                loadData(mType, null);
                isPickedDisplayed = true;
            }else {
                if (posts == null || posts.getData() == null || posts.getData().size() == 0) {
                    mType = "picked";
                    loadData(mType, null);
                    isPickedDisplayed = true;
                }
            }
        }
    }

    /**
     * A mutable box shared by a pair of follow listeners, since anonymous classes can capture only
     * final locals. Each bind or header fill makes its own.
     */
    private static class FollowState {
        boolean isFollowed;

        public FollowState() {}
    }

    /**
     * A mutable box read and flipped by the like listener to decide which way each tap toggles.
     */
    private static class LikeState {
        boolean isLiked;

        public LikeState() {}
    }
}
