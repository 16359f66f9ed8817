/*
 * Binds the comments of one post into a RecyclerView and fetches them page by page with OkHttp
 * form POSTs to the comments endpoint. The constructor starts the first load. loadMore fetches
 * later pages until an empty page arrives, and refresh clears the list and loads again. Responses
 * arrive on an OkHttp background thread; changes to the list, notifies and hiding the progress bar
 * are posted to the UI thread through the context, which must be an Activity. The Comments object
 * passed in is the one cleared and appended to, so its holder sees the same rows.
 */
package net.renvivex.android.anaara.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import net.renvivex.android.anaara.ProfileActivity;
import net.renvivex.android.anaara.R;
import net.renvivex.android.anaara.model.Comment;
import net.renvivex.android.anaara.model.Comments;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    /**
     * Cast to Activity and AppCompatActivity in the callbacks and in refresh, so any other kind of
     * Context fails with a ClassCastException there.
     */
    private Context mContext;
    /**
     * Replaced by a response's own object when its data list is null; from then on it is no longer
     * the caller's instance.
     */
    private Comments mComments;
    private String mToken;
    private String mPostId;

    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Gson gson = new Gson();
    /**
     * Set by appendResult when an empty page comes back and cleared by refresh; while true,
     * loadMore refuses every page.
     */
    private boolean isEmpty;
    private Resources mResources;

    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        public ImageView profileImage;
        public TextView profileName;
        public TextView commentText;
        public TextView commentDate;

        public CommentViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            profileName = (TextView) itemView.findViewById(R.id.profile_name);
            commentText = (TextView) itemView.findViewById(R.id.comment_text);
            commentDate = (TextView) itemView.findViewById(R.id.comment_date);
        }
    }

    public CommentsAdapter(Context context, Comments comments, String token, String postId, String pageNum) {
        mContext = context;
        mComments = comments;
        mToken = token;
        mPostId = postId;
        mResources = context.getResources();

        // Load list of comments
        loadData(null);
    }

    /**
     * The list is emptied before the reload so old and new rows are not mixed. The notify and
     * setRefreshing(false) run as soon as the request is queued, not when it completes, so the
     * list shows empty until onResponse notifies again with the new rows.
     */
    public void refresh(final SwipeRefreshLayout swipeRefreshLayout) {
        if (mComments != null) {
            mComments.getData().clear();
            isEmpty = false;
            loadData(null);
            // Reset the data in UI thread
            ((AppCompatActivity)mContext).runOnUiThread(new Runnable() {
                public void run() {
                    CommentsAdapter.this.notifyDataSetChanged();

                    // All refreshed and inform the layout
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    // return true: if not empty, false otherwise
    public boolean loadMore(String page) {
        // True means only that loadData was called; if the token or post id is missing, no request
        // is sent even though true is returned.
        if (mComments != null && mComments.getData() != null && !isEmpty) {
            loadData(page);
            return true;
        }
        return false;
    }

    @Override
    public CommentsAdapter.CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);

        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        // Picasso.with returns a shared instance, so no new loader is built for each bind.
        Picasso picasso = Picasso.with(mContext);

        if (mComments.getData() != null && mComments.getData().get(position) != null) {
            final Comment comment = mComments.getData().get(position);

            // Built for each bind so it captures this row's comment; reused rows get a listener
            // for their current comment.
            View.OnClickListener profileOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                    profileIntent.putExtra("token", mToken);
                    profileIntent.putExtra("param_type", "user");
                    profileIntent.putExtra("param_type_val", comment.getUser().getId());
                    mContext.startActivity(profileIntent);
                }
            };

            // A null or empty image URL falls back to the default avatar.
            if (comment.getUser().getProfileImage() != null && !comment.getUser().getProfileImage().equals("")) {
                picasso.load(comment.getUser().getProfileImage()).into(holder.profileImage);
            } else {
                // Set default, after cancelling a load still pending for this row
                picasso.cancelRequest(holder.profileImage);
                holder.profileImage.setImageDrawable(mResources.getDrawable(R.drawable.ic_account_circle_black_24dp));
            }
            holder.profileImage.setOnClickListener(profileOnClick);

            holder.profileName.setText(comment.getUser().getName());
            holder.profileName.setOnClickListener(profileOnClick);

            holder.commentText.setText(comment.getContent());
            holder.commentDate.setText(comment.getCreatedAt());
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 while nothing is held.
        return(mComments != null && mComments.getData() != null) ? mComments.getData().size() : 0;
    }

    private void loadData(String page) {
        // Without a token and post id nothing is sent, and the progress bar is left as it is.
        if (mToken != null && !mToken.isEmpty() && mPostId != null && !mPostId.isEmpty()) {

            String apik = mContext.getResources().getString(R.string.apik);

            FormBody.Builder formEncodingBuilder = new FormBody.Builder();
            formEncodingBuilder
                    .add("apik",apik)
                    .add("token",mToken)
                    .add("feed",mPostId)
                    .add("device","android");
            // Omitted for the first load and for refresh, which pass null.
            if (page != null) {
                formEncodingBuilder.add("page",page);
            }
            RequestBody formBody = formEncodingBuilder.build();

            Request request = new Request.Builder()
                    .tag("tag_post_comments")
                    .url("https://backend.example/api/comments/main")
                    .post(formBody)
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                // On a failure the list stays as it is; the progress bar is hidden and the user
                // is told.
                @Override public void onFailure(Call call, IOException exp) {
                    Log.e(getClass().getName(), String.valueOf(exp));
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            ProgressBar progressBar = (ProgressBar) ((AppCompatActivity)mContext).findViewById(R.id.progress_comments);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            Toast.makeText(mContext, R.string.response_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // OkHttp calls this on a background thread. The body is parsed here, and
                // appendResult changes the list on the UI thread, with the notify and progress bar.
                @Override public void onResponse(Call call, Response response) throws IOException {
                    // On a non-success status the response is closed, the progress bar hidden and
                    // the list left unchanged; unlike onFailure, no toast is shown.
                    if (!response.isSuccessful()) {
                        response.close();
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                ProgressBar progressBar = (ProgressBar) ((AppCompatActivity)mContext).findViewById(R.id.progress_comments);
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }
                    // string() reads the whole body into memory, so the parsing happens here on
                    // the background thread and not on the UI thread.
                    final Comments result = gson.fromJson(response.body().string(), Comments.class);

                    // Reset the data in UI thread
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // Appended before the notify so getItemCount already reports the new
                            // rows.
                            appendResult(result);
                            CommentsAdapter.this.notifyDataSetChanged();
                            ProgressBar progressBar = (ProgressBar) ((AppCompatActivity)mContext).findViewById(R.id.progress_comments);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }
    }

    // Append comments for pagination
    private void appendResult(Comments result) {
        // An empty page sets isEmpty, which stops loadMore, however many comments are held.
        if (mComments.getData() != null) {
            mComments.getData().addAll(result.getData());
            if (result.getData().size() == 0) {
                isEmpty = true;
            }
        } else {
            mComments = result;
        }
    }

}
