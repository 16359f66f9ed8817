/*
 * Shows one post in full, taken from a Post passed in the fragment arguments, together with its
 * author's picture, name, badge and follow buttons. onCreate reads the session token, the
 * signed-in user id and the post. onCreateView binds them to the layout and attaches listeners
 * that open the profile, media, map, comments, likers and share screens, or that call
 * AnaaraHandler to follow or like. Follow and like state live in small holder objects shared by
 * the listeners made in the same onCreateView call, so each tap decides what the next tap does.
 * Nothing is bound when no post was passed.
 */
package net.renvivex.android.anaara;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.renvivex.android.anaara.handler.AnaaraHandler;
import net.renvivex.android.anaara.model.Post;

public class PostDetailFragment extends Fragment {
    /**
     * Read from the "post_item" argument. It stays null when the fragment has no arguments, and
     * onCreateView then returns the bare layout.
     */
    private Post mPost;
    /**
     * The session token and signed-in user id are passed on to every screen and handler call this
     * fragment starts. mUserId is also compared with the author's id to decide whether to show the
     * follow buttons.
     */
    private String mToken;
    private String mUserId;
    private AnaaraHandler mAnaaraHandler;
    private Resources mResources;

    public PostDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is built from the host activity in onCreate, so it already exists before any
        // listener made in onCreateView can fire.
        mAnaaraHandler = new AnaaraHandler(getActivity());
        mResources = getResources();

        if (getArguments() != null) {
            mToken = getArguments().getString("token");
            mUserId = getArguments().getString("user_id");
            // The cast needs the caller to have stored a Post under this key with putSerializable.
            mPost = (Post) getArguments().getSerializable("post_item");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post_detail, container, false);

        // A single Picasso instance serves both the author picture and the media thumbnail.
        final Picasso picasso = Picasso.with(getActivity());

        // One listener serves both the picture and the name. It opens ProfileActivity with
        // param_type "user" and the author's id as param_type_val, and ProfileActivity passes
        // these on unchanged to ProfileFragment.
        final OnClickListener profileOnClick = new OnClickListener() {
            public void onClick(View v) {
                Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                profileIntent.putExtra("token", mToken);
                profileIntent.putExtra("param_type", "user");
                profileIntent.putExtra("param_type_val", mPost.getUser().getId());
                profileIntent.putExtra("user_id", mUserId);
                getActivity().startActivity(profileIntent);
            }
        };

        final ImageView profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
        if (mPost != null) {
            // A null or empty picture URL never reaches Picasso; the bundled account icon is shown
            // instead.
            if (mPost.getUser().getProfileImage() != null && !mPost.getUser().getProfileImage().equals("")) {
                picasso.load(mPost.getUser().getProfileImage())
                        .into(profileImage);
            } else {
                profileImage.setImageDrawable(mResources.getDrawable(R.drawable.ic_account_circle_black_24dp));
            }

            profileImage.setOnClickListener(profileOnClick);

            final TextView profileName = (TextView) rootView.findViewById(R.id.profile_name);
            profileName.setText(mPost.getUser().getName());
            profileName.setOnClickListener(profileOnClick);

            TextView profileAge = (TextView) rootView.findViewById(R.id.profile_age);
            // Only a non-empty creation string is shown. The text is the member_since string, a
            // space, and the first four characters of the creation string. Otherwise the view
            // keeps the text from the layout.
            if (mPost.getUser().getCreatedAt() != null && mPost.getUser().getCreatedAt().length() > 0) {
                profileAge.setText(mResources.getString(R.string.member_since) + " " + mPost.getUser().getCreatedAt().substring(0, 4));
            }

            // Define Follow/Following buttons
            final Button followButton = (Button) rootView.findViewById(R.id.follow_user);
            final Button followingButton = (Button) rootView.findViewById(R.id.following_user);
            // Anonymous listeners can only capture final locals, so the flag is wrapped in a
            // mutable holder that both follow listeners can update.
            final FollowState followState = new FollowState();
            followState.isFollowed = mPost.getUser().isYouFollowed();
            // Both buttons are hidden when the author is the signed-in user. A null mUserId never
            // equals the author id, so the buttons are then shown.
            if (!mPost.getUser().getId().equals(mUserId)) {
                // Determine which button to show
                if (!mPost.getUser().isYouFollowed()) {
                    followButton.setVisibility(View.VISIBLE);
                    followingButton.setVisibility(View.GONE);
                } else {
                    followButton.setVisibility(View.GONE);
                    followingButton.setVisibility(View.VISIBLE);
                }
                // Set click listener for follow user
                followButton.setOnClickListener(new OnClickListener() {
                    // The third argument of followUser is false here to follow and true in the
                    // other listener to unfollow. The buttons swap at once, without waiting for
                    // the handler.
                    public void onClick(View v) {
                        // try to follow user
                        mAnaaraHandler.followUser(mToken, mPost.getUser().getId(), false);
                        // set user's state to be FOLLOWED
                        followState.isFollowed = true;
                        // display "Following" icon
                        followButton.setVisibility(View.GONE);
                        followingButton.setVisibility(View.VISIBLE);
                    }
                });
                // Set click listener for unfollow user
                followingButton.setOnClickListener(new OnClickListener() {
                    // This is the mirror of the follow listener: it passes true to followUser and
                    // brings back the Follow button.
                    public void onClick(View v) {
                        // try to unfollow user
                        mAnaaraHandler.followUser(mToken, mPost.getUser().getId(), true);
                        // set user's state to be UNFOLLOWED
                        followState.isFollowed = false;
                        // display "Follow" icon
                        followButton.setVisibility(View.VISIBLE);
                        followingButton.setVisibility(View.GONE);
                    }
                });
            } else {
                followButton.setVisibility(View.GONE);
                followingButton.setVisibility(View.GONE);
            }

            ImageButton playButton = (ImageButton) rootView.findViewById(R.id.play_button);
            // The play button appears only when the type is exactly "video". A null type or any
            // other value hides it.
            if (mPost.getType() != null && mPost.getType().equals("video")) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }

            final ImageView postImage = (ImageView) rootView.findViewById(R.id.post_image);

            // The image shows only when the post has at least one media item and the first item's
            // path is non-empty. Only the path is checked, but the first item's thumb is what gets
            // loaded.
            if (mPost.getMedia() != null && mPost.getMedia().size() > 0 && !mPost.getMedia().get(0).getPath().isEmpty()) {
                postImage.setVisibility(View.VISIBLE);
                picasso.load(mPost.getMedia().get(0).getThumb())
                        .into(postImage);

                // A tap opens MediaDetailActivity with the post type and the first media item
                // only; any further items are never passed.
                postImage.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent mediaDetailIntent = new Intent(getActivity(), MediaDetailActivity.class);
                        mediaDetailIntent.putExtra("media_type", mPost.getType());
                        mediaDetailIntent.putExtra("media", mPost.getMedia().get(0));
                        getActivity().startActivity(mediaDetailIntent);
                    }
                });
            } else {
                postImage.setVisibility(View.GONE);
            }

            ImageView rankBadge = (ImageView) rootView.findViewById(R.id.badge_rank);
            // The layout may not contain a badge view, so the badge is set only when the view
            // exists.
            if (rankBadge != null) {
                // Badge 1 picks bronze, 2 picks silver and 3 picks ic_badge. Any other value
                // leaves whatever image the layout sets.
                switch (mPost.getUser().getBadge()) {
                    case 1:
                        rankBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_badge_bronze));
                        break;
                    case 2:
                        rankBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_badge_silver));
                        break;
                    case 3:
                        rankBadge.setImageDrawable(mResources.getDrawable(R.drawable.ic_badge));
                        break;
                    default:
                        break;
                }
            }

            TextView postTitle = (TextView) rootView.findViewById(R.id.post_title);
            postTitle.setText(mPost.getTitle());
            TextView postDescription = (TextView) rootView.findViewById(R.id.post_description);
            postDescription.setText(mPost.getText());

            TextView postDate = (TextView) rootView.findViewById(R.id.post_date);
            postDate.setText(mPost.getCreatedAt());

            // One listener serves both the location icon and the location text.
            OnClickListener locationOnClick = new OnClickListener() {
                public void onClick(View v) {
                    // Create an intent for Google maps Application
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(mPost.getLocname()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // setPackage limits the intent to the named maps app instead of letting the
                    // system pick a handler.
                    mapIntent.setPackage("com.google.android.apps.maps");

                    // redirect to google maps activity
                    getActivity().startActivity(mapIntent);
                }
            };

            final ImageView locationIcon = (ImageView) rootView.findViewById(R.id.loc_icon);
            locationIcon.setOnClickListener(locationOnClick);

            TextView postLocation = (TextView) rootView.findViewById(R.id.post_location);
            postLocation.setText(mPost.getLocname());
            postLocation.setOnClickListener(locationOnClick);

            // Post Report
            final ImageButton postReport = (ImageButton) rootView.findViewById(R.id.post_report);
            // The dialog receives the token and post id as arguments. setPostReport is not called
            // here, so the dialog's own icon update does nothing for this screen.
            postReport.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Bundle reportArgs = new Bundle();
                    reportArgs.putString("token", mToken);
                    reportArgs.putString("post_id", mPost.getId());

                    ReportDialogFragment reportDialogFragment = new ReportDialogFragment();
                    reportDialogFragment.setArguments(reportArgs);
                    reportDialogFragment.setCancelable(true);
                    // ReportDialogFragment extends the platform android.app.DialogFragment, so it
                    // must be shown through the activity's platform fragment manager, not the
                    // support one.
                    reportDialogFragment.show(getActivity().getFragmentManager(), mResources.getString(R.string.alert_report_message_title));

                    // The icon switches as soon as the dialog opens, whether or not a reason is
                    // later sent.
                    postReport.setImageDrawable(mResources.getDrawable(R.drawable.ic_abuse_clicked));
                }
            });

            // Post Share
            ImageButton postShare = (ImageButton) rootView.findViewById(R.id.post_share);
            postShare.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    //share the post link
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The shared text is the site's post address with the post id appended.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://site.example/post/" + mPost.getId());
                    shareIntent.setType("text/plain");
                    getActivity().startActivity(shareIntent);
                }
            });

            // This holder lets the like listener keep a flag it can flip across taps.
            final LikeState likeState = new LikeState();

            final ImageButton postLike = (ImageButton) rootView.findViewById(R.id.post_like);
            final TextView postLikeNum = (TextView) rootView.findViewById(R.id.post_like_num);

            // set like icon state
            if (mPost.isYouliked()) {
                postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like_clicked));
            } else {
                postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like));
            }

            // Seeding the flag from the server value makes the first tap unlike an already-liked
            // post.
            likeState.isLiked = mPost.isYouliked();

            postLike.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // try to like post and remove like form post
                    mAnaaraHandler.likeFeedPost(mToken, mPost.getId(), likeState.isLiked);

                    // display proper icon according to user's action
                    if (likeState.isLiked) {
                        postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like));
                        // The new count is derived from the displayed text, not from the Post. For
                        // example, "5" while liked becomes "4", and "5" while not liked becomes
                        // "6".
                        int likeCount = Integer.parseInt(postLikeNum.getText().toString());
                        // An unlike never shows a count below zero: "0" stays "0".
                        postLikeNum.setText(((likeCount > 0) ? (likeCount - 1) : 0) + "");
                        likeState.isLiked = false;
                    } else {
                        postLike.setImageDrawable(mResources.getDrawable(R.drawable.ic_like_clicked));
                        int likeCount = Integer.parseInt(postLikeNum.getText().toString());
                        postLikeNum.setText((++likeCount) + "");
                        likeState.isLiked = true;
                    }
                }
            });

            // The count is set after the listener is attached but before any tap, so the first
            // parse reads getLikes().
            postLikeNum.setText(mPost.getLikes() + "");

            // Tapping the count opens the list of users who liked the post, passing the likes
            // endpoint as users_url.
            postLikeNum.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // redirect to user's activity
                    Intent likesIntent = new Intent(getActivity(), UsersActivity.class);
                    likesIntent.putExtra("token", mToken);
                    likesIntent.putExtra("post_id", mPost.getId());
                    likesIntent.putExtra("users_url", "https://api.example/api/v2/feed-likes");
                    getActivity().startActivity(likesIntent);
                }
            });

            ImageButton postComment = (ImageButton) rootView.findViewById(R.id.post_comment);
            // This opens the comments screen for the post, passing the token and post id.
            postComment.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // redirect to comment activity
                    Intent commentsIntent = new Intent(getActivity(), CommentsActivity.class);
                    commentsIntent.putExtra("token", mToken);
                    commentsIntent.putExtra("post_id", mPost.getId());
                    getActivity().startActivity(commentsIntent);
                }
            });

            TextView postCommentNum = (TextView) rootView.findViewById(R.id.post_comment_num);
            postCommentNum.setText("" + mPost.getCommentsCount());
        }

        return rootView;
    }

    /**
     * The follow listeners write isFollowed, but nothing in this fragment reads it back; the
     * button visibility carries the visible state.
     */
    private static class FollowState {
        boolean isFollowed;
    }

    private static class LikeState {
        boolean isLiked;
    }
}
