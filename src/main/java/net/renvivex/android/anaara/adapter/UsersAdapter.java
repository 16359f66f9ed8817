/*
 * Shows users in a RecyclerView and loads them page by page from mUrl. loadData POSTs apik, token
 * and device, plus userid, feed and page when set. It parses the reply into a Users object and
 * appends its items on the UI thread. The constructor and refresh request without a page, loadMore
 * with one. Each row shows the profile image or a default icon, the name and a member-since year,
 * and a tap on the image or name opens ProfileActivity for that user. The Context must be an
 * AppCompatActivity, since the callbacks cast it to one.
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
import net.renvivex.android.anaara.model.User;
import net.renvivex.android.anaara.model.Users;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private Context mContext;
    /**
     * Rows come from getData().getItems(); later pages are added to that list rather than
     * replacing it.
     */
    private Users mUsers;
    private String mToken;
    private String mUserId;
    /**
     * Sent as the "feed" form field when non-null.
     */
    private String mPostId;
    private String mUrl;
    private Gson gson = new Gson();
    private Resources mResources;

    /**
     * Initializes the data.
     */
    public UsersAdapter(Context context, Users users, String token, String userId, String postId, String url) {
        mContext = context;
        mUsers = users;
        mToken = token;
        mUserId = userId;
        mPostId = postId;
        mUrl = url;
        mResources = mContext.getResources();
        // The first load sends no page field; the list fills when the asynchronous reply arrives.
        loadData(null);
    }

    /**
     * Works only once the items list exists. It empties the list, starts a reload without a page
     * and stops the spinner at once, so the reloaded items are appended to the emptied list when
     * the reply arrives.
     */
    public void refresh(final SwipeRefreshLayout swipeRefreshLayout) {
        if(mUsers !=null && mUsers.getData() != null && mUsers.getData().getItems() != null){
            mUsers.getData().getItems().clear();
            loadData(null);
            ((AppCompatActivity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                    if(swipeRefreshLayout!=null){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Returns false while mUsers or its data is still null, as before the first reply. true means
     * loadData was called, though it still sends nothing when the token is empty. The page string
     * goes into the form unchanged.
     */
    public boolean loadMore(String page) {
        if(mUsers !=null && mUsers.getData() != null) {
            loadData(page);
            return true;
        }
        return false;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);

        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        Picasso picasso = Picasso.with(mContext);

        // getItemCount reports zero rows when this list is missing.
        if(mUsers.getData() != null && mUsers.getData().getItems() != null) {
            final User user = mUsers.getData().getItems().get(position);

            // A user without a picture, or without a date, gets the default icon or no text, so
            // a recycled row never keeps the previous user's.
            if(user.getProfileImage()!=null && !user.getProfileImage().equals("")) {
                picasso.load(user.getProfileImage()).into(holder.profileImage);
            } else {
                picasso.cancelRequest(holder.profileImage);
                holder.profileImage.setImageDrawable(mResources.getDrawable(R.drawable.ic_account_circle_black_24dp));
            }

            holder.profileName.setText(user.getName() != null ? user.getName() : "" );

            // The first four characters of createdAt are shown after the member_since string as
            // the join year; a null or empty value clears the text.
            if(user.getCreatedAt() != null && user.getCreatedAt().length() > 0) {
                holder.profileAge.setText(mResources.getString(R.string.member_since)+" "+user.getCreatedAt().substring(0, 4));
            } else {
                holder.profileAge.setText("");
            }

            // Opens ProfileActivity with param_type "user" and this user's id as param_type_val,
            // along with the viewer's token and user id.
            View.OnClickListener profileOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(mContext, ProfileActivity.class);
                    profileIntent.putExtra("token", mToken);
                    profileIntent.putExtra("param_type", "user");
                    profileIntent.putExtra("param_type_val", user.getId());
                    profileIntent.putExtra("user_id", mUserId);
                    mContext.startActivity(profileIntent);
                }
            };

            holder.profileImage.setOnClickListener(profileOnClick);
            holder.profileName.setOnClickListener(profileOnClick);
        }
    }

    @Override
    public int getItemCount() {
        // Zero unless mUsers, its data and its items are all non-null.
        return (mUsers != null && mUsers.getData() != null && mUsers.getData().getItems() != null) ? mUsers.getData().getItems().size() : 0;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public ImageView profileImage;
        public TextView profileName;
        public TextView profileAge;

        public UserViewHolder(View itemView) {
            super(itemView);

            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            profileName = (TextView) itemView.findViewById(R.id.profile_name);
            profileAge = (TextView) itemView.findViewById(R.id.profile_age);
        }
    }

    /**
     * A null page omits the field; userid and feed are also added only when non-null, so an absent
     * id sends no value.
     */
    private void loadData(String page) {
        if (mToken==null||mToken.isEmpty()) {
            return;
        }

        String apik = mContext.getResources().getString(R.string.apik);
        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        formEncodingBuilder.add("apik", apik)
                .add("token", mToken)
                .add("device", "android");
        if(mUserId != null) {
            formEncodingBuilder.add("userid", mUserId);
        }
        if(mPostId != null) {
            formEncodingBuilder.add("feed", mPostId);
        }
        if(page != null) {
            formEncodingBuilder.add("page", page);
        }

        RequestBody formBody = formEncodingBuilder.build();

        Request request = new Request.Builder()
                .tag("tag_users")
                .url(mUrl)
                .post(formBody)
                .build();
        // Callbacks run on an OkHttp background thread. The list is changed and the adapter
        // notified on the UI thread below.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                Log.e(getClass().getName(), String.valueOf(exp));
                // The list stays as it is; the progress bar is hidden and the user is told.
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ProgressBar bar = (ProgressBar) ((AppCompatActivity) mContext).findViewById(R.id.progress_users);
                        if (bar != null) {
                            bar.setVisibility(View.GONE);
                        }
                        Toast.makeText(mContext, R.string.response_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the response and throws before parsing; the items are
                // left unchanged and no toast is shown.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // The body is read whole and mapped by Gson on the worker thread; only
                // appendResult and the view updates are posted.
                final Users resultObject = gson.fromJson(response.body().string(), Users.class);

                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The list changes here, on the UI thread, just before the notify.
                        appendResult(resultObject);
                        notifyDataSetChanged();
                        ProgressBar bar = (ProgressBar) ((AppCompatActivity) mContext).findViewById(R.id.progress_users);
                        if (bar != null) {
                            bar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Pages accumulate: 20 rows plus a reply of 20 items give 40, with no check for duplicates.
     * The reply must carry data with an items list on this path. When mUsers has no data yet, the
     * reply replaces it outright.
     */
    private void appendResult(Users resultObject) {
        if(mUsers.getData() != null) {
            mUsers.getData().getItems().addAll(resultObject.getData().getItems());
        }
        else{
            mUsers = resultObject;
        }
    }
}
