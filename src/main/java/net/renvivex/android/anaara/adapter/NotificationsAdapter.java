/*
 * Shows a list of notifications in a RecyclerView and fetches them from the server. The
 * constructor stores the context, model, token and user id, then calls loadData. loadData posts a
 * form with OkHttp, and the response is handled on a background thread. The callback parses the
 * JSON with Gson, then replaces the held model on the UI thread and notifies the view. Binding
 * turns each item's action code into localized text and a click target that opens a post, section
 * or profile screen. The context is cast to AppCompatActivity in refresh and in the callbacks, so
 * it has to be one.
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
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;

import net.renvivex.android.anaara.MainActivity;
import net.renvivex.android.anaara.PostDetailActivity;
import net.renvivex.android.anaara.ProfileActivity;
import net.renvivex.android.anaara.R;
import net.renvivex.android.anaara.model.NotificationData;
import net.renvivex.android.anaara.model.Notifications;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

    /**
     * One client per adapter, and each loadData call enqueues a new call on it.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Context mContext;
    /**
     * Both the token and the user id must be non-empty for loadData to send anything.
     */
    private String mToken;
    private String mUserId;
    /**
     * Replaced as a whole by appendResult when a response arrives. While it is null, getItemCount
     * returns 0 and refresh does nothing.
     */
    private Notifications mNotifications;
    private Gson gson = new Gson();

    /**
     * Holds the three text views of a notification_item row, so binding does not look them up
     * again.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        // item
        public TextView userName;
        public TextView userAction;
        public TextView notificationTiming;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.user_name);
            userAction = itemView.findViewById(R.id.user_action);
            notificationTiming = itemView.findViewById(R.id.notification_timing);
        }
    }


    /**
     * The fetch starts at once. The notifications passed in are shown until a successful response
     * replaces them.
     */
    public NotificationsAdapter(Context context, Notifications notifications, String token, String userId) {
        mContext = context;
        mNotifications = notifications;
        mToken = token;
        mUserId = userId;

        loadData();
    }

    /**
     * Does nothing when no model is held yet. Otherwise it clears the current items, if any, and
     * starts a new fetch. The notify below shows the emptied list and stops the spinner; the
     * fetched items appear later, from the response callback.
     */
    public void refresh(final SwipeRefreshLayout swipeRefreshLayout) {
        if (mNotifications != null) {
            if (mNotifications.getData() != null) {
                // The list is cleared in place. Because appendResult later swaps in a new model,
                // this emptied list is only what shows while the request is in flight.
                mNotifications.getData().clear();
            }
            // loadData only enqueues the request and returns, so the notify below runs before any
            // response.
            loadData();
            ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // runOnUiThread runs this at once when called on the UI thread, or posts it
                    // otherwise.
                    notifyDataSetChanged();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }

    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {

        // null checks
        if (mNotifications.getData() == null) return;
        if (mNotifications.getData().get(position) == null) return;
        if (mNotifications.getData().get(position).getNotificationData() == null) return;

        // Declared final so the listeners below can capture it. Each listener reads the model data
        // when it is clicked, not when the row is bound.
        final NotificationData notificationData = mNotifications.getData().get(position).getNotificationData();

        // display user name
        holder.userName.setText(notificationData.getUser() != null ? (notificationData.getUser().getName() + " ") : "");


        // click listeners
        final View.OnClickListener postItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the post detail screen for the item's model id, passing the token and the
                // current user id along.
                Intent detailsIntent = new Intent(mContext, PostDetailActivity.class);
                detailsIntent.putExtra("token", mToken);
                detailsIntent.putExtra("user_id", mUserId);
                detailsIntent.putExtra("post_id", notificationData.getModelData().getModelId());
                mContext.startActivity(detailsIntent);
            }
        };
        final View.OnClickListener assignmentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity in section mode. The model data's id serves as both
                // param_type_val and section_id, with is_assignment set and is_section cleared.
                Intent sectionsIntent = new Intent(mContext, MainActivity.class);
                sectionsIntent.putExtra("token", mToken);
                sectionsIntent.putExtra("param_type", "section");
                sectionsIntent.putExtra("param_type_val", notificationData.getModelData().getId());
                sectionsIntent.putExtra("section_id", notificationData.getModelData().getId());
                sectionsIntent.putExtra("section_name", notificationData.getModelData().getTitle());
                sectionsIntent.putExtra("is_section", false);
                sectionsIntent.putExtra("is_assignment", true);
                mContext.startActivity(sectionsIntent);
            }
        };

        final View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a user there is no profile to open.
                if (notificationData.getUser() == null) return;
                // Opens the profile of the notification's user; param_type "user" tells the target
                // which id param_type_val holds.
                Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                profileIntent.putExtra("token", mToken);
                profileIntent.putExtra("param_type", "user");
                profileIntent.putExtra("param_type_val", notificationData.getUser().getId());
                profileIntent.putExtra("user_id", mUserId);
                mContext.startActivity(profileIntent);
            }
        };

        // display action and set click listeners
        Resources resources = mContext.getResources();
        // Maps server action codes to localized text and a click target. Any other code is shown
        // as received, with no listener (a recycled row's old one is cleared).
        String action = notificationData.getAction();
        holder.userAction.setOnClickListener(null);
        // action must be non-null, since equals is called on it. For example, "follow" becomes the
        // notification_following text and opens the profile on click.
        if (action.equals("like")) {
            action = resources.getString(R.string.notification_likes);
            holder.userAction.setOnClickListener(postItemClickListener);
        } else if (action.equals("comment")) {
            action = resources.getString(R.string.notification_commented);
            holder.userAction.setOnClickListener(postItemClickListener);
        } else if (action.equals("follow")) {
            action = resources.getString(R.string.notification_following);
            holder.userAction.setOnClickListener(profileClickListener);
        } else if (action.equals("assigned")) {
            action = resources.getString(R.string.notification_new_assignment);
            holder.userAction.setOnClickListener(assignmentClickListener);
        } else if (action.equals("abuse")) {
            action = resources.getString(R.string.notification_abuse);
            holder.userAction.setOnClickListener(postItemClickListener);
        }
        holder.userAction.setText(action);


        // display timing
        holder.notificationTiming.setText(notificationData.getCreatedAt());
    }

    @Override
    public int getItemCount() {
        // Returns 0 when either the model or its list is null.
        return (mNotifications != null && mNotifications.getData() != null) ? mNotifications.getData().size() : 0;
    }

    private void loadData() {

        // With no token or user id, no request is made and the progress bar is not touched.
        if (mToken == null || mToken.isEmpty() || mUserId == null || mUserId.isEmpty()) return;

        String apik = mContext.getResources().getString(R.string.apik);

        // The API key comes from a string resource. The device field is always "android".
        RequestBody formBody = new FormBody.Builder()
                .add("apik", apik)
                .add("token", mToken)
                .add("userid", mUserId)
                .add("device", "android")
                .build();

        Request request = new Request.Builder()
                .tag("tag_notifications")
                .url("https://api.example/api/notification")
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                // getClass here is the anonymous Callback class, so the log tag is that class's
                // name.
                Log.e(getClass().getName(), String.valueOf(exp));
                // The list stays as it is; the progress bar is hidden and the user is told.
                ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = ((AppCompatActivity) mContext).findViewById(R.id.progress_notifications);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        Toast.makeText(mContext, R.string.response_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful covers status codes 200 to 299. Any other code hides the spinner,
                // but unlike onFailure it shows no toast and leaves the model untouched.
                if (!response.isSuccessful()) {

                    ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar progressBar = ((AppCompatActivity) mContext).findViewById(R.id.progress_notifications);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    // Closed here because the body is never read on this path, which frees the
                    // connection.
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // Parsing runs on the background thread. The model is swapped on the UI thread,
                // right before the notify below, so the RecyclerView learns of it at once.
                final Notifications result = gson.fromJson(response.body().string(), Notifications.class);

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread, so the model swap and the notify that follows are
                        // never interleaved with a bind.
                        appendResult(result);
                        notifyDataSetChanged();

                        ProgressBar progressBar = ((AppCompatActivity) mContext).findViewById(R.id.progress_notifications);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the held model reference rather than adding to it, so earlier items are dropped.
     */
    private void appendResult(Notifications notifications) {
        mNotifications = notifications;
    }
}
